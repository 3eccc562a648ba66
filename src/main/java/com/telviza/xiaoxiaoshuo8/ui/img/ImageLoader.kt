package com.telviza.xiaoxiaoshuo8.ui.img

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.LruCache
import android.widget.ImageView
import com.telviza.xiaoxiaoshuo8.R
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Loads images into views with a memory cache, a disk cache and sharing of concurrent
 * requests for the same key.
 */
class ImageLoader(
    private val scope: CoroutineScope,
    private val cacheDir: File,
    memoryBytes: Int,
    maxDownloads: Int,
    private val avatarPx: Int,
    private val fetch: suspend (url: String, into: File) -> Unit,
) {

    /** Decode limits: [px] is the target edge, [maxPixels] caps the decoded pixel count. */
    class Budget @JvmOverloads constructor(
        @JvmField val px: Int,
        @JvmField val widthOnly: Boolean,
        @JvmField val maxPixels: Long = 4_194_304L,
    )

    sealed class LoadResult {
        object Loaded : LoadResult()
        object Failed : LoadResult()
    }

    private val memory = object : LruCache<String, Bitmap>(memoryBytes) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** Running request per view; only touched on the main thread. */
    private val requests = HashMap<ImageView, Job>()

    private val bitmapFlights = Flights<Bitmap?>(scope)
    private val fileFlights = Flights<File?>(scope)
    private val downloads = Semaphore(maxDownloads)

    fun load(
        view: ImageView,
        url: String?,
        budget: Budget,
        placeholder: Int,
        fallbackText: String? = null,
        onResult: ((LoadResult) -> Unit)? = null,
    ) {
        requests.remove(view)?.cancel()
        view.setTag(R.id.image_request_tag, url)
        if (url.isNullOrBlank()) {
            if (fallbackText != null) {
                view.setImageBitmap(letterAvatar(fallbackText))
            } else {
                view.setImageResource(placeholder)
            }
            onResult?.invoke(LoadResult.Failed)
            return
        }
        val key: String = url
        // The budget is part of the key, so one URL decoded at 200px and at 800px gives two
        // separate cache entries.
        val memoryKey = "$key#${budget.px}:${budget.widthOnly}:${budget.maxPixels}"
        view.setImageResource(placeholder)
        requests[view] = scope.launch(Dispatchers.IO) {
            val bmp = memory.get(memoryKey)
                ?: bitmapFlights.await(memoryKey) {
                    // A null result is not cached, so a failed image is tried again on the next
                    // load.
                    fetchAndDecode(key, budget)?.also { memory.put(memoryKey, it) }
                }
            withContext(Dispatchers.Main) {
                // A newer request may have taken over the view meanwhile.
                if (view.getTag(R.id.image_request_tag) != key) return@withContext
                requests.remove(view)
                if (bmp != null) {
                    view.setImageBitmap(bmp)
                    onResult?.invoke(LoadResult.Loaded)
                } else {
                    if (fallbackText != null) {
                        view.setImageBitmap(letterAvatar(fallbackText))
                    } else {
                        view.setImageResource(placeholder)
                    }
                    onResult?.invoke(LoadResult.Failed)
                }
            }
        }
    }

    /** Returns the non-empty cached copy of [url] at [target], downloading it when missing. */
    suspend fun cachedFile(url: String, target: File): File? =
        fileFlights.await(target.path) {
            // A hit refreshes the modification time, so it reflects the last use rather than the
            // download.
            target.takeIf { it.isFile && it.length() > 0L }
                ?.also { it.setLastModified(System.currentTimeMillis()) }
                ?: downloadFile(url, target)
        }

    private suspend fun fetchAndDecode(url: String, budget: Budget): Bitmap? {
        val file = cachedFile(url, fileFor(url)) ?: return null
        return decode(file, budget)
    }

    private suspend fun downloadFile(url: String, target: File): File? = downloads.withPermit {
        // Downloads go to a ".part" file that is renamed when complete, so a reader never sees a
        // half-written target.
        val part = File(target.path + ".part")
        try {
            target.parentFile?.mkdirs()
            fetch(url, part)
            if (part.length() > 0L) {
                // renameTo may not replace an existing file, so the old target is removed first.
                target.delete()
                if (part.renameTo(target)) target else null
            } else {
                part.delete()
                null
            }
        } catch (e: CancellationException) {
            part.delete()
            throw e
        } catch (e: Exception) {
            part.delete()
            null
        }
    }

    private fun fileFor(url: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        return File(cacheDir, digest.joinToString("") { "%02x".format(it) })
    }

    private fun decode(file: File, budget: Budget): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        // Non-positive bounds mean the file could not be read as an image.
        if (width <= 0 || height <= 0) return null
        var sample = 1
        if (budget.px > 0) {
            // Each step halves both edges. For 4000x3000 at px 500, sample becomes 4, giving
            // 1000x750; with widthOnly it becomes 8, giving 500x375.
            while (width / (sample * 2) >= budget.px &&
                (budget.widthOnly || height / (sample * 2) >= budget.px)
            ) {
                sample *= 2
            }
        }
        if (budget.maxPixels > 0L) {
            // Halving continues until the pixel count fits. For 8000x6000 with the default cap of
            // 2048x2048, sample 4 gives 2000x1500.
            while ((width / sample).toLong() * (height / sample) > budget.maxPixels) {
                sample *= 2
            }
        }
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** Round avatar showing the first letter of [text]. */
    internal fun letterAvatar(text: String): Bitmap {
        // createBitmap rejects a size of zero.
        val size = avatarPx.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The mask keeps the hash non-negative, giving a hue in 0 to 359 that is always the same
        // for equal text.
        val hue = ((text.hashCode() and 0xffff) % 360).toFloat()
        val background = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.HSVToColor(floatArrayOf(hue, 0.45f, 0.8f))
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, background)
        // Blank text draws a circle with no letter.
        val letter = text.trim().firstOrNull()?.uppercaseChar()?.toString() ?: ""
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = size * 0.5f
            textAlign = Paint.Align.CENTER
        }
        // This shifts the baseline so the glyph is centred vertically.
        val baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(letter, size / 2f, baseline, paint)
        return bitmap
    }

    /** Shares one running [block] among concurrent callers with the same key. */
    private class Flights<T>(private val scope: CoroutineScope) {
        private val running = HashMap<String, Deferred<T>>()

        suspend fun await(key: String, block: suspend () -> T): T {
            val flight = synchronized(running) {
                // The block starts lazily on the first await and runs in the loader's scope, so a
                // cancelled caller does not cancel it for the other waiters.
                running.getOrPut(key) { scope.async(start = CoroutineStart.LAZY) { block() } }
            }
            flight.invokeOnCompletion {
                synchronized(running) {
                    // Only the flight this caller joined is removed, so a finished older flight
                    // never evicts a newer one started under the same key.
                    if (running[key] === flight) running.remove(key)
                }
            }
            return flight.await()
        }
    }
}
