/*
 * Decodes the local file whose path is the request tag, within the budget, then passes the bitmap,
 * or null on failure, to the view on the main thread.
 */
package com.telviza.xiaoxiaoshuo8.ui.img

import android.widget.ImageView

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadFileTask(
    private val loader: ImageLoader,
    private val tag: String,
    private val budget: ImageLoader.Budget,
    private val view: ImageView,
    private val key: String,
) {
    suspend fun run() {
        val bitmap = try {
            loader.decodeFileSampled(File(tag), budget)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, while any other decode error
            // becomes null, which shows the placeholder.
            throw cause
        } catch (_: Exception) {
            null
        }
        withContext(Dispatchers.Main) {
            LoadFileApply(view, tag, bitmap, loader, key).apply()
        }
    }
}
