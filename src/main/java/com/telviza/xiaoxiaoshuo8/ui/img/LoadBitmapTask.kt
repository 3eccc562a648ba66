/*
 * Returns a bitmap from the loader's in-memory cache when one is stored under the key, and
 * otherwise fetches and decodes it with the injected function and caches the result.
 */
package com.telviza.xiaoxiaoshuo8.ui.img

import android.graphics.Bitmap

import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzReplyQuote
import com.telviza.xiaoxiaoshuo8.data.discuz.PostForm
import com.telviza.xiaoxiaoshuo8.data.discuz.PostResult
import com.telviza.xiaoxiaoshuo8.ui.base.composeAttachments
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.DraftQuote
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorAttachment
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorMode
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorState
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.PostEditorViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class LoadBitmapTask(
    private val loader: ImageLoader,
    private val fetchAndDecode: suspend (url: String, budget: ImageLoader.Budget) -> Bitmap?,
    private val submitPostBody: suspend () -> PostResult,
) {
    /**
     * The caller chooses memoryKey separately from url, so the cache key is not derived from the
     * url.
     */
    suspend fun loadCached(
        memoryKey: String,
        url: String,
        budget: ImageLoader.Budget
    ): Bitmap? {
        // A cache hit returns at once, without calling fetchAndDecode.
        loader.memory[memoryKey]?.let { return it }
        val bitmap = fetchAndDecode(url, budget)
        // A null result is not cached, so a failed fetch is tried again on the next call with the
        // same key.
        if (bitmap != null) loader.memory.put(memoryKey, bitmap)
        return bitmap
    }
}
