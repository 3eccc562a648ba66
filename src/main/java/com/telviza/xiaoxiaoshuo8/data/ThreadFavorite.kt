/*
 * Models favorite status as absent, present with an optional id, or unknown.
 */
package com.telviza.xiaoxiaoshuo8.data

sealed interface ThreadFavorite {
    data object Absent : ThreadFavorite
    data class Present(val favoriteId: String?) : ThreadFavorite
    data object Unknown : ThreadFavorite
}
