/*
 * Reads the thread's favorite state from the repository, calls favorite or unfavorite only when
 * the action would change it, then publishes the resulting state to _favorite and a message to
 * _events; any failure other than cancellation becomes a Failed event instead.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.data.ThreadFavorite
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

/**
 * Applies the favorite action against the current server state, dropping the outcome
 * if the account or the favorite revision changed in the meantime.
 */
internal suspend fun ThreadViewModel.applyFavoriteActionBody(
    uid: String,
    revision: Long,
    action: FavoriteAction,
) {
    try {
        val current = repo.threadFavorite(tid, false)
        // Account or revision changed during the read, so the outcome is discarded without any
        // event.
        if (repo.account.value.uid != uid || revision != favoriteRevision) return
        val (verified, message) = when {
            action == FavoriteAction.ADD && current == ThreadFavorite.Absent -> {
                repo.favoriteThread(tid)
                // The new favorite's id is not known here, so Present carries null.
                ThreadFavorite.Present(favoriteId = null) to R.string.forum_favorite_added
            }
            action == FavoriteAction.REMOVE && current is ThreadFavorite.Present -> {
                val favoriteId = current.favoriteId
                // Removing needs the favorite id; a missing or blank one is reported as a parse
                // error.
                if (favoriteId.isNullOrBlank()) {
                    throw AppException(AppError.Parse)
                }
                repo.unfavoriteThread(current.favoriteId)
                ThreadFavorite.Absent to R.string.forum_favorite_removed
            }
            // No-op cases: adding when already present or removing when absent just reports the
            // current state.
            current is ThreadFavorite.Present -> current to R.string.forum_favorite_added
            else -> current to R.string.forum_favorite_absent
        }
        // Checked again because the add or remove call also suspends.
        if (repo.account.value.uid != uid || revision != favoriteRevision) return
        _favorite.value = verified
        _events.emit(ThreadEvent.Message(message))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        _events.emit(ThreadEvent.Failed(e.toAppException().error))
    }
}
