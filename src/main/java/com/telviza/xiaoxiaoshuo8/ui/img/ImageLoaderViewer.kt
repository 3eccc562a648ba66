/*
 * Shows one image in a viewer ImageView, picking a decode path from the locally cached file for
 * normalizedUrl. With no cached file, it hands off to loadViewerFallback on the main thread.
 * Animated files are decoded on the IO dispatcher, by ImageDecoder from API 28 (P) or by Movie
 * below it. A non-animated SVG goes through a Coil request on vectorLoader. Every other file goes
 * through the bitmap path, using the memory cache or bitmapFlights. Before touching the view, each
 * decode path checks on the main thread that image_request_tag still equals normalizedUrl, then
 * drops the view's entry from requests.
 */
package com.telviza.xiaoxiaoshuo8.ui.img

import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable
import android.os.Build
import android.widget.ImageView

import coil.request.ImageRequest
import coil.target.ImageViewTarget

import com.telviza.xiaoxiaoshuo8.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ImageLoader.loadViewerImage(
    normalizedUrl: String,
    maxPx: Int,
    imageView: ImageView,
    callback: (ImageLoader.LoadResult) -> Unit
) {
    // 16 MiB; only a quarter of it is passed to the bitmap Budget below.
    val memoryBudgetBytes = 16 * 1024 * 1024L
    val cachedFile = cachedFile(normalizedUrl)
    // With no cached file nothing is decoded here: the fallback runs on the main thread and this
    // call returns at once.
    if (cachedFile == null) {
        withContext(Dispatchers.Main) {
            loadViewerFallback(imageView, normalizedUrl, callback)
        }
        return
    }
    when {
        // The when has one branch, so files that match neither check fall through to the bitmap
        // path below.
        isSvg(cachedFile) || isAnimatedImage(cachedFile) -> {
            // Animated files are read and decoded off the main thread; only view work runs there.
            val animated = isAnimatedImage(cachedFile)
            val decodedDrawable = if (animated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                withContext(Dispatchers.IO) {
                    // Any decode exception becomes null, which is later reported as Failed instead
                    // of escaping the coroutine.
                    runCatching {
                        ImageDecoder.decodeDrawable(ImageDecoder.createSource(cachedFile)) { decoder, info, _ ->
                            // Largest power-of-two sample size that keeps the longest side at or above maxPx
                            var sampleSize = 1
                            val largestSide = maxOf(info.size.width, info.size.height)
                            // Worked example: with a longest side of 4000 and maxPx of 1000,
                            // 4000/2=2000 and 4000/4=1000 pass, while 4000/8=500 stops, so
                            // sampleSize is 4 and the image decodes with a longest side of 1000.
                            while (largestSide / (sampleSize.toLong() * 2L) >= maxPx) {
                                sampleSize *= 2
                            }
                            decoder.setTargetSampleSize(sampleSize)
                        }
                    }.getOrNull()
                }
            } else null
            val decodedMovie = if (animated && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                withContext(Dispatchers.IO) {
                    // A Movie with zero width or height is treated the same as a failed decode.
                    runCatching { android.graphics.Movie.decodeFile(cachedFile.absolutePath) }.getOrNull()
                        ?.takeIf { it.width() > 0 && it.height() > 0 }
                }
            } else null
            withContext(Dispatchers.Main) {
                // The view may have been rebound to another image in the meantime
                if (imageView.getTag(R.id.image_request_tag) != normalizedUrl) return@withContext
                // Removal comes after the tag check, so a load whose view was rebound leaves
                // requests untouched.
                requests.remove(imageView)
                if (animated) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val drawable = decodedDrawable
                        if (drawable != null) {
                            imageView.setImageDrawable(drawable)
                            (drawable as? Animatable)?.start()
                            callback(ImageLoader.LoadResult.Loaded)
                        } else {
                            callback(ImageLoader.LoadResult.Failed)
                        }
                    } else {
                        val movie = decodedMovie
                        val drawable = movie?.let(::LegacyGifDrawable)
                        if (drawable != null) {
                            imageView.setImageDrawable(drawable)
                            drawable.start()
                            callback(ImageLoader.LoadResult.Loaded)
                        } else {
                            callback(ImageLoader.LoadResult.Failed)
                        }
                    }
                    // Animated files stop here, so only a non-animated SVG reaches the Coil
                    // request below.
                    return@withContext
                }
                // Coil loads the cached file at a maxPx by maxPx size; on error it uses the same
                // fallback as a missing file.
                val request = ImageRequest.Builder(imageView.context)
                    .data(cachedFile)
                    .size(maxPx, maxPx)
                    .target(ImageViewTarget(imageView))
                    .listener(
                        onSuccess = { _, _ -> callback(ImageLoader.LoadResult.Loaded) },
                        onError = { _, _ ->
                            loadViewerFallback(imageView, normalizedUrl, callback)
                        }
                    )
                    .build()
                // The enqueue result is kept in drawableRequests under this view.
                drawableRequests[imageView] = vectorLoader.enqueue(request)
            }
            return
        }
    }
    // The third argument is 16 MiB / 4 = 4,194,304 bytes.
    val budget = ImageLoader.Budget(maxPx, false, memoryBudgetBytes / 4)
    val memoryKey = ImageLoader.memoryKey(normalizedUrl, budget)
    // A memory hit skips loading; on a miss, bitmapFlights.await gets the key and the load block,
    // and a null bitmap is later reported as Failed.
    val bitmap = memory.get(memoryKey) ?: bitmapFlights.await(memoryKey, loadBitmapBlock(memoryKey, normalizedUrl, budget))
    withContext(Dispatchers.Main) {
        // This is the same stale-view check as in the animated path, done before the view is
        // touched.
        if (imageView.getTag(R.id.image_request_tag) != normalizedUrl) return@withContext
        requests.remove(imageView)
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
            callback(ImageLoader.LoadResult.Loaded)
        } else {
            callback(ImageLoader.LoadResult.Failed)
        }
    }
}
