/*
 * Loads the favorite state for one uid into the view model, resetting it to Unknown first and
 * using a revision counter so that stale results are discarded.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.data.ThreadFavorite
import java.util.concurrent.CancellationException

internal class FavoriteAccountCollector(private val model: ThreadViewModel) {
    suspend fun collect(uid: String?) {
        // Same uid with a favorite action still running: leave that job alone.
        if (uid == model.favoriteActionUid && model.favoriteJob?.isActive == true) return
        model.favoriteJob?.cancel()
        // For example, a load started at revision 3 is ignored once a later call sets 4.
        val revision = model.favoriteRevision + 1
        model.favoriteRevision = revision
        model._favorite.value = ThreadFavorite.Unknown
        // Logged out: the state stays Unknown and no request is sent.
        if (uid == null) return
        try {
            val favorite = model.repo.threadFavorite(model.tid, fresh = true)
            // 期间若已有更新的请求则丢弃本次结果
            if (revision == model.favoriteRevision) model._favorite.value = favorite
        } catch (e: CancellationException) {
            // Rethrown so collectLatest can cancel this load; other errors leave the state
            // Unknown.
            throw e
        } catch (_: Exception) {
            if (revision == model.favoriteRevision) model._favorite.value = ThreadFavorite.Unknown
        }
    }
}
