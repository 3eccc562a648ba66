/*
 * Loads remote images into ImageViews, using a size-keyed in-memory bitmap cache and a disk cache
 * of downloaded files before going to the network. load cancels the view's previous work and tags
 * the view with the URL, then runs the download and decode on an IO coroutine, sharing one run per
 * key through Flights. It switches to the main thread only to check that the view's tag still
 * matches. Downloads are limited by networkSlots, land in a temp file and are renamed into
 * diskDir, and trimDisk then deletes the oldest files. SVG and animated files are handed to a Coil
 * loader instead of BitmapFactory.
 */
package com.telviza.xiaoxiaoshuo8.ui.img

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Animatable
import android.util.LruCache
import android.widget.ImageView
import androidx.annotation.DrawableRes
import coil.decode.SvgDecoder
import coil.request.Disposable
import coil.request.ImageRequest
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.core.runSingleFlightTask
import com.telviza.xiaoxiaoshuo8.core.md5Hex
import com.telviza.xiaoxiaoshuo8.net.OkHttpEngine
import com.telviza.xiaoxiaoshuo8.net.ReqOptions
import com.telviza.xiaoxiaoshuo8.ui.base.isImageContentType
import com.telviza.xiaoxiaoshuo8.ui.base.requireSuccess
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import java.util.WeakHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

// 轻量图片加载器:
//   — 双层缓存:内存 LruCache(按位图字节数,取最大内存的 1/8,限定在 8–32 MB)+ 磁盘(文件名为 URL 的 md5,按修改时间淘汰);
//   — 加载链路:内存 → 磁盘 → 网络;网络落盘 → 解码并按目标尺寸 inSampleSize 降采样 → 写内存;
//   — SVG / 动图交给 Coil 渲染,其余走 BitmapFactory;
//   — 并发去重 + 限流:同 key 并发请求共用一次结果;网络最多 4 并发;
//   — 每次 load 前取消该 view 上一个加载,并用 view tag 校验结果归属,防列表回收错图。
class ImageLoader(context: Context, val http: OkHttpEngine, val diskDir: File) {

    /** Decode limits: [px] is the target edge, [maxPixels] caps the decoded pixel count. */
    class Budget @JvmOverloads constructor(
        @JvmField val px: Int,
        @JvmField val widthOnly: Boolean,
        @JvmField val maxPixels: Long = 4_194_304L,
    )

    /**
     * Reported through onResult: Loaded after a bitmap is set or Coil succeeds, and Failed for an
     * empty URL, a null decode or a Coil error.
     */
    sealed class LoadResult {
        object Loaded : LoadResult()
        object Failed : LoadResult()
    }

    /**
     * SupervisorJob keeps one failed load from cancelling the others; views are touched only
     * inside withContext(Dispatchers.Main).
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 只用于 SVG / 动图的 Coil 实例。 */
    val vectorLoader: coil.ImageLoader = coil.ImageLoader.Builder(context.applicationContext)
        .components { add(SvgDecoder.Factory()) }
        .build()

    /**
     * Keys come from memoryKey, so the same URL decoded under two budgets is stored as two
     * entries.
     */
    val memory: LruCache<String, Bitmap> = BitmapMemoryCache(DEFAULT_MEMORY_BYTES)

    /**
     * bitmapFlights is keyed by memory key and fileFlights by URL, so two budgets for one URL
     * share a download but decode separately.
     */
    internal val bitmapFlights = Flights<Bitmap?>(scope)
    internal val fileFlights = Flights<File?>(scope)
    /**
     * Only the network part of downloadFile holds a permit; disk hits and decoding never wait on
     * it.
     */
    val networkSlots = Semaphore(4)

    /**
     * Runs before any cachedFile call can write into diskDir; the mkdirs result is not checked.
     */
    init {
        if (!diskDir.exists()) {
            diskDir.mkdirs()
        }
    }

    /**
     * Weak keys let a detached ImageView be collected; each load entry point cancels the stored
     * job before storing a new one.
     */
    val requests = WeakHashMap<ImageView, Job>()
    val drawableRequests = WeakHashMap<ImageView, Disposable>()
    /**
     * With the default sizeOf this holds up to 32 avatars, keyed by their single character.
     */
    val avatarCache = LruCache<String, Bitmap>(32)
    /**
     * letterAvatar picks a background from here by the character's hash.
     */
    val palette = intArrayOf(-12760469, -9665360, -5207490, -10719596, -7694408, -3562933)

    fun load(
        view: ImageView, url: String?, fallbackText: String? = null,
        @DrawableRes placeholder: Int = R.drawable.img_placeholder,
        sizePx: Int = 0, onResult: ((LoadResult) -> Unit)? = null
    ) {
        // Cancelling and disposing first stops an older request from drawing over this one; the
        // tag check below covers work that already finished.
        requests.remove(view)?.cancel()
        drawableRequests.remove(view)?.dispose()
        val normalized = normalizeImageUrl(url)
        // The tag is set before the early returns, so any older job that completes later fails its
        // tag check.
        view.setTag(R.id.image_request_tag, normalized)
        // The literal string "null" is treated like a missing URL.
        if (normalized.isEmpty() || normalized == "null") {
            if (fallbackText != null) {
                view.setImageBitmap(letterAvatar(fallbackText))
            } else {
                view.setImageResource(placeholder)
            }
            onResult?.invoke(LoadResult.Failed)
            return
        }
        view.setImageResource(placeholder)
        // An explicit sizePx limits the longer edge; otherwise the view's layout decides.
        val budget = if (sizePx > 0) Budget(sizePx, false) else budgetOf(view)
        val key = memoryKey(normalized, budget)
        val cached = memory.get(key)
        if (cached != null) {
            view.setImageBitmap(cached)
            onResult?.invoke(LoadResult.Loaded)
            return
        }
        // Storing the job lets the next load or clear on this view cancel it.
        requests[view] = scope.launch {
            // The file is fetched first because the animated or SVG decision needs its header
            // bytes; fetchAndDecode then finds it on disk.
            val file = cachedFile(normalized)
            val animated = file != null && (isSvg(file) || isAnimatedImage(file))
            val bitmap = if (file == null || animated) null
            else bitmapFlights.await(key) { fetchAndDecode(normalized, budget) }
            withContext(Dispatchers.Main) {
                // view 已被复用到别的 URL,丢弃本次结果
                if (view.getTag(R.id.image_request_tag) != normalized) return@withContext
                when {
                    animated && file != null -> {
                        // Coil reads the cached file, not the URL; the Disposable is kept so the
                        // next load disposes it.
                        drawableRequests[view] = vectorLoader.enqueue(
                            ImageRequest.Builder(view.context)
                                .data(file)
                                .placeholder(placeholder)
                                .target(view)
                                .listener(
                                    onError = { _, _ -> onResult?.invoke(LoadResult.Failed) },
                                    onSuccess = { _, _ -> onResult?.invoke(LoadResult.Loaded) }
                                )
                                .build()
                        )
                    }
                    bitmap != null -> {
                        // Cached only after the tag check passes, unlike loadFile.
                        memory.put(key, bitmap)
                        view.setImageBitmap(bitmap)
                        onResult?.invoke(LoadResult.Loaded)
                    }
                    else -> {
                        // Reached when the file could not be obtained or decoding returned null.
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
    }

    /** 取磁盘缓存文件;未命中则下载(同 URL 并发共用一次下载)。命中时刷新修改时间供 LRU 淘汰。 */
    suspend fun cachedFile(url: String): File? {
        // Blank or "null" URLs yield null without touching the disk.
        if (url.isBlank() || url == "null") return null
        val file = File(diskDir, md5Hex(url))
        // A zero-length file counts as a miss. Touching the modification time keeps recently used
        // files at the young end of trimDisk's sort.
        file.takeIf { it.isFile && it.length() > 0L }
            ?.apply { setLastModified(System.currentTimeMillis()) }
            ?.let { return it }
        // Concurrent misses for one URL share a single download.
        return fileFlights.await(url) { downloadFile(url, file) }
    }

    fun clear(view: ImageView) {
        requests.remove(view)?.cancel()
        drawableRequests.remove(view)?.dispose()
        (view.drawable as? Animatable)?.stop()
        // A null tag never equals a normalized URL, so any running job for this view discards its
        // result.
        view.setTag(R.id.image_request_tag, null)
        view.setImageDrawable(null)
    }

    /** 取文字首字符绘制的 120×120 字母头像;空文字用"\u53cb"。 */
    fun letterAvatar(text: String): Bitmap {
        val letter = text.trim().take(1).ifEmpty { "\u53cb" }
        avatarCache.get(letter)?.let { return it }
        val size = 120
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Masking the sign bit keeps the index non-negative for negative hash codes before the
        // modulo.
        canvas.drawColor(palette[(letter.hashCode() and 0x7fffffff) % palette.size])
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = size * 0.46f
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        val center = size / 2f
        // ascent is negative, so subtracting half of ascent plus descent puts the baseline where
        // the glyph is vertically centred.
        canvas.drawText(letter, center, center - (paint.ascent() + paint.descent()) / 2f, paint)
        // The same Bitmap instance is returned to every caller with this character.
        avatarCache.put(letter, bitmap)
        return bitmap
    }

    /**
     * This path has no result callback, no flight sharing and no fallback text; a blank path or a
     * failed decode leaves the placeholder.
     */
    fun loadFile(view: ImageView, path: String) {
        requests.remove(view)?.cancel()
        drawableRequests.remove(view)?.dispose()
        view.setTag(R.id.image_request_tag, path)
        view.setImageResource(R.drawable.img_placeholder)
        if (path.isBlank()) return
        val budget = budgetOf(view)
        val key = memoryKey(path, budget)
        val cached = memory.get(key)
        if (cached != null) {
            view.setImageBitmap(cached)
            return
        }
        requests[view] = scope.launch {
            val bitmap = decodeFileSampled(File(path), budget) ?: return@launch
            // Cached on the IO thread before the tag check, so the bitmap stays cached even if the
            // view has moved on.
            memory.put(key, bitmap)
            withContext(Dispatchers.Main) {
                if (view.getTag(R.id.image_request_tag) == path) {
                    view.setImageBitmap(bitmap)
                }
            }
        }
    }

    /** 查看器加载：按 [maxPx] 限定边长，结果经 [onResult] 报告。 */
    fun loadViewer(view: ImageView, url: String, maxPx: Int, onResult: (LoadResult) -> Unit) {
        requests.remove(view)?.cancel()
        drawableRequests.remove(view)?.dispose()
        val normalized = normalizeImageUrl(url)
        view.setTag(R.id.image_request_tag, normalized)
        // The job is stored like load's, so a later load or clear on this view cancels it.
        requests[view] = scope.launch { loadViewerImage(normalized, maxPx, view, onResult) }
    }

    /** 磁盘缓存取不到时交给 Coil 直接按地址加载；仍失败才报告。 */
    fun loadViewerFallback(view: ImageView, url: String, onResult: (LoadResult) -> Unit) {
        // On error the same view, URL and callback go to LoadViewerFailure; success reports Loaded
        // directly.
        drawableRequests[view] = vectorLoader.enqueue(
            ImageRequest.Builder(view.context)
                .data(url)
                .target(view)
                .listener(
                    onError = { _, _ -> LoadViewerFailure(view, url, onResult).run() },
                    onSuccess = { _, _ -> onResult(LoadResult.Loaded) }
                )
                .build()
        )
    }

    /** 共享解码任务：内存命中直接返回，否则取文件解码并写入内存。 */
    internal fun loadBitmapBlock(memoryKey: String, url: String, budget: Budget): suspend () -> Bitmap? = block@{
        memory[memoryKey]?.let { return@block it }
        val bitmap = fetchAndDecode(url, budget)
        if (bitmap != null) memory.put(memoryKey, bitmap)
        bitmap
    }

    /** 磁盘总量超过预算时,按修改时间从旧到新删到预算的 80% 以下(不计 .tmp)。 */
    fun trimDisk() {
        // listFiles returns null when the directory cannot be listed, and then nothing is trimmed.
        val files = diskDir.listFiles() ?: return
        val cached = files.filter { it.isFile && !it.name.endsWith(".tmp") }
        var total = cached.sumOf { it.length() }
        if (total <= MAX_DISK_BYTES) return
        // For example, 50 MB of files exceed the 48 MB budget, so the oldest are deleted until at
        // most 38.4 MB remain.
        val target = (MAX_DISK_BYTES * 0.8).toLong()
        for (file in cached.sortedBy { it.lastModified() }) {
            if (total <= target) return
            // total drops even if delete fails, so the loop can stop with more on disk than it
            // counted.
            total -= file.length()
            file.delete()
        }
    }

    /** 下载到临时文件,校验后原子发布到 [target];失败返回 null,取消则继续抛出。 */
    private suspend fun downloadFile(url: String, target: File): File? {
        // A random name per attempt keeps concurrent writers apart, and the .tmp suffix keeps
        // trimDisk from counting or deleting it.
        val tmp = File(diskDir, "${target.name}.${UUID.randomUUID()}.tmp")
        try {
            networkSlots.withPermit {
                val response = http.downloadToFile(
                    url, tmp, MAX_CACHED_BYTES,
                    ReqOptions(referer = refererFor(url)), { _, _ -> }
                )
                response.requireSuccess()
                if (!response.contentType.isImageContentType()) {
                    // A response that is not an image becomes a Parse error, which the generic
                    // catch turns into null.
                    throw AppException(AppError.Parse)
                }
            }
            // Checked after the permit is released, so a cancelled download is never published.
            currentCoroutineContext().ensureActive()
            if (!tmp.isFile || tmp.length() <= 0L) {
                throw IOException("empty image")
            }
            publishAtomically(tmp, target)
            trimDisk()
            return target
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than reported as a failed download.
            throw e
        } catch (e: Exception) {
            return null
        } finally {
            // After a successful rename the temp file no longer exists, so this delete only cleans
            // up failures.
            tmp.delete()
        }
    }

    /** 取文件并降采样解码;SVG 不走这里;解码失败视为坏缓存删除。 */
    private suspend fun fetchAndDecode(url: String, budget: Budget): Bitmap? = try {
        val file = cachedFile(url)
        if (file == null || isSvg(file)) {
            null
        } else {
            // Deleting a file that fails to decode makes the next request download it again
            // instead of failing from disk.
            decodeFileSampled(file, budget).also { if (it == null) file.delete() }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /** 按文件头判断 GIF 或动画 WebP。 */
    internal fun isAnimatedImage(file: File): Boolean {
        val header = ByteArray(64)
        // An unreadable file counts as zero bytes read and so as not animated.
        val read = runCatching { FileInputStream(file).use { it.read(header) } }.getOrDefault(0)
        if (read < 12) return false
        // ISO-8859-1 maps each byte to one char, so the header tags can be matched as text.
        val text = String(header, 0, read, Charsets.ISO_8859_1)
        return text.startsWith("GIF87a") || text.startsWith("GIF89a") ||
            (text.startsWith("RIFF") && text.contains("WEBP") && text.contains("ANIM"))
    }

    /** Shares one running [block] among concurrent callers with the same key. */
    internal class Flights<T>(private val scope: CoroutineScope) {
        /**
         * Guarded by synchronizing on itself; holds each key's Deferred only while that run is in
         * progress.
         */
        private val running = HashMap<String, Deferred<T>>()

        suspend fun await(key: String, block: suspend () -> T): T {
            val flight = synchronized(running) {
                // LAZY defers the start to the first await. Running in the loader's scope means
                // one caller's cancellation does not cancel the shared run.
                running.getOrPut(key) { scope.async(start = CoroutineStart.LAZY) { runSingleFlightTask(block) as T } }
            }
            // The identity check keeps a late handler from removing a newer flight stored under
            // the same key.
            flight.invokeOnCompletion {
                synchronized(running) {
                    if (running[key] === flight) running.remove(key)
                }
            }
            return flight.await()
        }
    }

    companion object {
        /**
         * For example, 256 MB max memory gives 32 MB, 512 MB is capped at 32 MB, and 48 MB is
         * raised to 8 MB.
         */
        val DEFAULT_MEMORY_BYTES: Int =
            (Runtime.getRuntime().maxMemory() / 8).coerceIn(8L * 1024 * 1024, 32L * 1024 * 1024).toInt()

        /** 单次下载体上限;超限拒收,防异常大响应占内存/磁盘。 */
        private const val MAX_CACHED_BYTES = 32L * 1024 * 1024

        /** 磁盘缓存总预算。 */
        private const val MAX_DISK_BYTES = 48L * 1024 * 1024

        /**
         * 反盗链 Referer:用图片 URL 自身的 scheme://host/ 作 Referer;
         * 解析失败或缺少 scheme/authority 时不带。
         */
        private fun refererFor(url: String): String? = runCatching {
            val u = java.net.URI(url)
            // A relative URL has no scheme and a malformed one throws inside runCatching; both
            // give no Referer. The authority keeps any port.
            if (u.scheme.isNullOrBlank() || u.authority.isNullOrBlank()) null
            else "${u.scheme}://${u.authority}/"
        }.getOrNull()

        /** 布局给了固定尺寸就按长边取;否则按宽度(未测量时回退屏宽)。 */
        private fun budgetOf(view: ImageView): Budget {
            val params = view.layoutParams
            // MATCH_PARENT and WRAP_CONTENT are negative, so only real pixel sizes survive maxOf
            // with 0.
            val fixed = maxOf(params?.width ?: 0, params?.height ?: 0, 0)
            if (fixed > 0) {
                return Budget(maxOf(fixed, view.width, view.height), false)
            }
            // An unmeasured view reports width 0, so the display width is used instead.
            val width = view.width.takeIf { it > 0 } ?: view.resources.displayMetrics.widthPixels
            return Budget(width, true)
        }

        /**
         * For example, px 300 with the default cap gives "url#300:false:4194304".
         */
        internal fun memoryKey(url: String, budget: Budget): String =
            "$url#${budget.px}:${budget.widthOnly}:${budget.maxPixels}"

        /** 目标已是有效文件则保留;否则把 tmp 改名过去。 */
        private fun publishAtomically(tmp: File, target: File) {
            // A valid file published by a concurrent download is kept, and this temp file is
            // discarded.
            if (target.isFile && target.length() > 0L) return
            if (target.exists() && !target.delete()) {
                throw IOException("cannot replace image cache")
            }
            // A failed rename is tolerated when another writer has already produced a valid
            // target.
            if (!tmp.renameTo(target) && !(target.isFile && target.length() > 0L)) {
                throw IOException("cannot publish image cache")
            }
        }

        internal fun decodeFileSampled(file: File, budget: Budget): Bitmap? {
            if (!file.isFile || file.length() == 0L) return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The bounds pass reads only the header to fill outWidth, outHeight and outMimeType.
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            val outWidth = bounds.outWidth
            val outHeight = bounds.outHeight
            if (outWidth <= 0 || outHeight <= 0) return null
            // 2 的幂降采样:先让边长不低于目标像素,再保证总像素不超过上限
            var sample = 1
            val edge = if (budget.widthOnly) outWidth else maxOf(outWidth, outHeight)
            if (budget.px > 0) {
                // For example, 4000×3000 with px 1000 stops at sample 4 (edge 1000), because
                // 4000/8 is below 1000.
                while (edge / (sample.toLong() * 2) >= budget.px) sample *= 2
            }
            // Ceiling division matches the decoded size. For example, 10000×10000 with px 0
            // doubles to 8, giving 1250×1250 (1.56 M pixels), which is under the 4,194,304 cap.
            while (true) {
                val step = sample.toLong()
                val sampledWidth = (outWidth + step - 1L) / step
                val sampledHeight = (outHeight + step - 1L) / step
                if (sampledHeight * sampledWidth <= budget.maxPixels) break
                sample *= 2
            }
            val isJpeg = bounds.outMimeType?.endsWith("jpeg", ignoreCase = true) == true
            val options = BitmapFactory.Options().apply {
                inSampleSize = sample
                // JPEGs have no alpha, so RGB_565 halves their bytes per pixel.
                inPreferredConfig = if (isJpeg) Bitmap.Config.RGB_565 else Bitmap.Config.ARGB_8888
            }
            // A null result here leads fetchAndDecode to delete the cached file.
            return BitmapFactory.decodeFile(file.absolutePath, options)
        }
    }
}
