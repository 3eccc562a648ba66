/*
 * Fetches details for the page, applying the view model's current authorFilter.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

internal suspend fun ThreadViewModel.loadDetailsAsync(page: Int, requestedReverse: Boolean) = fetchDetails(
    page = page,
    reverse = requestedReverse,
    authorId = authorFilter,
)
