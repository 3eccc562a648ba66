/*
 * Fetches details for the result's page in forward order, using authorFilter.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.model.ThreadPage

internal suspend fun ThreadViewModel.loadEnrichment(result: ThreadPage) =
    fetchDetails(result.page, false, authorFilter)
