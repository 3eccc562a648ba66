/*
 * Runs HTTP calls through OkHttp and reads each response body into memory or into a file, capping
 * the size through copy. buildRequest turns ReqOptions into a Request, and clientFor then picks a
 * client from the current Session based on whether redirects are followed and whether
 * connection-failure retry is allowed. A Session owns one cookie jar and the shared disk cache, so
 * every client derived from it sends and stores the same cookies. PersistentCookieJar keeps
 * cookies in a map keyed by domain, path and name, and it rewrites the stored JSON after each
 * change.
 */
package com.telviza.xiaoxiaoshuo8.net

import com.telviza.xiaoxiaoshuo8.data.local.PrefsCookieStore
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit

import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * 基于 OkHttp 的 HTTP 引擎。
 *
 * @param cookieStore 会话 Cookie 持久化
 * @param cacheDir 磁盘缓存目录
 */
class OkHttpEngine(
    val cookieStore: PrefsCookieStore,
    cacheDir: File,
) {

    /**
     * A 16 MiB HTTP cache (16 × 1024 × 1024 bytes) in cacheDir, shared by every client of each
     * Session built with it.
     */
    val diskCache = Cache(cacheDir, 16L * 1024 * 1024)

    /**
     * Guards reads of session, so each call takes one consistent Session snapshot and uses it for
     * its whole request.
     */
    val sessionLock = Any()

    /**
     * Volatile so that a Session assigned on one thread is seen by calls on other threads.
     */
    @Volatile
    var session: Session = Session(cookieStore, diskCache)

    /** 下载到文件；失败时删除目标文件。 */
    fun downloadToFile(
        url: String,
        destination: File,
        maxBytes: Long,
        options: ReqOptions,
        onProgress: (Long, Long) -> Unit,
    ): HttpFileResponse {
        // A negative cap is rejected before any network work or file creation.
        require(maxBytes >= 0L) { "maxBytes must not be negative" }
        val request = buildRequest(url, options, null)
        val client = clientFor(synchronized(sessionLock) { session }, options)
        System.currentTimeMillis()
        try {
            // use closes the response, including on the exception path, after the body has been
            // copied or has failed.
            return client.newCall(request).execute().use { response ->
                val body = response.body
                var written = 0L
                // The false flag truncates destination, so a response without a body leaves an
                // empty file and written stays 0.
                FileOutputStream(destination, false).use { output ->
                    if (body != null) {
                        body.source().inputStream().use { input ->
                            written = copy(input, output, body.contentLength(), maxBytes, onProgress)
                        }
                    }
                }
                val contentType = response.header("Content-Type") ?: ""
                response.header("Location")
                // The URL comes from response.request, so after followed redirects it is the final
                // URL, not the requested one.
                HttpFileResponse(response.code, response.request.url.toString(), contentType, destination, written)
            }
        } catch (e: Throwable) {
            // Any failure, including a ResponseTooLarge thrown by copy, removes the partial file
            // before the error is rethrown.
            destination.delete()
            // Only IOExceptions are converted; other throwables are rethrown unchanged.
            if (e is IOException) throw e.toAppException()
            throw e
        }
    }

    /** 通用执行体：执行请求并把响应体读入内存。 */
    fun execute(
        request: Request,
        options: ReqOptions,
        onProgress: (Long, Long) -> Unit,
    ): HttpResponse {
        // The client is chosen per call, so a later session change does not affect a request
        // already in flight.
        val client = clientFor(synchronized(sessionLock) { session }, options)

        System.currentTimeMillis()
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw e.toAppException()
        }
        try {
            return response.use {
                val body = response.body
                val expected = body?.contentLength() ?: -1L
                // 初始缓冲按 Content-Length 选取，上限 64 KiB。
                val cap = if (expected > 0L && expected <= Int.MAX_VALUE) minOf(expected.toInt(), 65536) else 65536
                val sink = ByteArrayOutputStream(cap)
                // A null body yields an empty byte array rather than an error.
                body?.source()?.inputStream()?.use { input ->
                    copy(input, sink, expected, options.maxBytes, onProgress)
                }
                val contentType = response.header("Content-Type") ?: ""
                response.header("Location")
                // fallbackCharset is passed along with the raw bytes, so decoding happens in
                // HttpResponse and not here.
                HttpResponse(response.code, response.request.url.toString(), contentType, sink.toByteArray(), options.fallbackCharset)
            }
        } catch (e: IOException) {
            throw e.toAppException()
        }
    }

    fun get(url: String, options: ReqOptions): HttpResponse =
        execute(buildRequest(url, options, null), options) { _, _ -> }

    /** 以表单提交；[ReqOptions.omitEmptyValues] 为真时跳过空值字段。 */
    fun postForm(url: String, fields: Map<String, String>, options: ReqOptions): HttpResponse {
        // Kept in a LinkedHashMap so the form fields go out in the iteration order of fields.
        val kept = LinkedHashMap<String, String>()
        for ((key, value) in fields) {
            // Example: with omitEmptyValues set, {"a" to "", "b" to "1"} is sent as just b=1;
            // without it, both fields are sent.
            if (options.omitEmptyValues && value.length <= 0) continue
            kept[key] = value
        }
        val form = FormBody.Builder()
        for ((key, value) in kept) {
            form.add(key, value)
        }
        return execute(buildRequest(url, options, form.build()), options) { _, _ -> }
    }

    companion object {
        @JvmStatic
        fun buildRequest(url: String, options: ReqOptions, body: RequestBody?): Request {
            val builder = Request.Builder()
            builder.url(url)
            // header() replaces any existing value, so each of these names appears once per
            // request.
            builder.header("User-Agent", options.userAgent.value)
            builder.header("Accept-Language", "zh-CN,zh;q=0.9")
            val referer = options.referer
            if (referer != null) {
                builder.header("Referer", referer)
            }
            if (options.acceptImageOnly) {
                builder.header("Accept", "image/*,*/*;q=0.8")
            }
            if (options.forceFresh) {
                // FORCE_NETWORK skips the cached response and always goes to the server.
                builder.cacheControl(CacheControl.FORCE_NETWORK)
            }
            if (body != null) {
                // Requests with a body are sent as POST; without a body, the builder's default GET
                // is used.
                builder.method("POST", body)
            }
            return builder.build()
        }

        /** 按是否跟随重定向选取会话客户端；不允许连接失败重试时另建客户端。 */
        @JvmStatic
        fun clientFor(session: Session, options: ReqOptions): OkHttpClient {
            val defaults = if (options.followRedirects) {
                // Following redirects uses the base client; otherwise the lazily built no-redirect
                // client is created on first use.
                session.defaults as OkHttpClient
            } else {
                (session.options as Lazy<*>).value as OkHttpClient
            }
            if (options.retryOnConnectionFailure) {
                return defaults
            }
            // newBuilder shares the chosen client's cookie jar and cache, but this builds a fresh
            // client on every call that disables retry.
            return defaults.newBuilder().retryOnConnectionFailure(false).build()
        }
    }

    /** 共用 Cookie 与磁盘缓存的一组客户端：[defaults] 跟随重定向，[options] 不跟随。 */
    class Session(cookieStore: PrefsCookieStore, cache: Cache) {
        /**
         * One jar per Session, shared by both clients through newBuilder.
         */
        val cookieJar = PersistentCookieJar(cookieStore)
        val defaults: OkHttpClient = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .cache(cache)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        val options: Lazy<OkHttpClient> = lazy {
            // Turns off both plain and HTTP-to-HTTPS redirect following, so 3xx responses are
            // returned to the caller as they are.
            defaults.newBuilder().followRedirects(false).followSslRedirects(false).build()
        }
    }

    /**
     * 持久化 Cookie Jar：内存缓存以 (domain,path,name) 为键，每次变更后写入 SP。
     * [loadForRequest] 内原地剔除过期项。
     */
    class PersistentCookieJar(val store: PrefsCookieStore) : CookieJar {

        /**
         * Checked inside the cache lock by saveFromResponse; once true, no response can add or
         * remove cookies.
         */
        @Volatile
        var sealed = false

        /**
         * Keyed by key(), so a new cookie with the same domain, path and name replaces the old
         * one.
         */
        val cache = LinkedHashMap<String, Cookie>()

        init {
            // 从 SP 恢复 Cookie；跳过过期项与无法转换的条目。
            synchronized(cache) {
                cache.clear()
                val now = System.currentTimeMillis()
                val loaded = store.loadAll().filter { s -> !s.isExpired(now) }
                loaded.forEach { s ->
                    try { cache[key(s)] = s.toOkHttp() }
                    catch (_: IllegalArgumentException) { }
                }
            }
        }

        /** 序列化到 SP（各项用短键）。跳过过期项。 */
        fun persist() {
            // Reads cache without locking; both shown callers already hold the cache lock.
            val listed: List<StoredCookie> = cache.values.map { c -> c.toStored() }
            val arr = JSONArray()
            val now = System.currentTimeMillis()
            // Expired entries are left out of the written JSON even if they are still in memory.
            listed.filter { s -> !s.isExpired(now) }.forEach { s ->
                arr.put(JSONObject()
                    .put("n", s.name).put("v", s.value)
                    .put("d", s.domain).put("p", s.path)
                    .put("e", s.expiresAt)
                    .put("s", s.secure).put("h", s.httpOnly).put("ho", s.hostOnly))
            }
            // apply() commits the edit in the background and replaces the whole stored list each
            // time.
            store.prefs.edit().putString("cookies", arr.toString()).apply()
        }

        /** 空值的 Cookie 视为删除；封存后不再写入。 */
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            if (cookies.isEmpty()) return
            synchronized(cache) {
                if (sealed) return
                cookies.forEach { cookie ->
                    val k = key(cookie.toStored())
                    // An empty value deletes the matching key, so a server can clear a cookie by
                    // resending it empty.
                    if (cookie.value.isEmpty()) cache.remove(k) else cache[k] = cookie
                }
                // Runs once per response, after the whole batch has been applied.
                persist()
            }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            synchronized(cache) {
                val now = System.currentTimeMillis()
                // 原地剔除已过期的持久 Cookie。
                val expired = cache.values.filter { it.expiresAt <= now && it.persistent }
                if (expired.isNotEmpty()) {
                    expired.forEach { cache.remove(key(it.toStored())) }
                    persist()
                }
                // matches checks domain, path and the secure flag against the request URL.
                cache.values.filter { it.matches(url) }
            }

        /** 封存：清空内存缓存，此后不再接收新 Cookie。 */
        fun seal() {
            synchronized(cache) {
                sealed = true
                // Only the in-memory map is cleared; persist is not called here, so the stored
                // JSON is not rewritten by this call.
                cache.clear()
            }
        }

        companion object {
            @JvmStatic
            fun key(c: StoredCookie): String = "${c.domain}|${c.path}|${c.name}"
        }
    }
}


/**
 * Copies [input] to [out]. Returns the number of bytes copied.
 *
 * [declaredLength] is the expected length, passed on to [onProgress]. [maxBytes] is the hard cap:
 * a declared length above it is rejected before reading anything, and bytes are counted as they
 * stream so the copy stops once the cap would be exceeded.
 */
internal inline fun copy(
    input: InputStream,
    out: OutputStream,
    declaredLength: Long,
    maxBytes: Long,
    onProgress: (bytesRead: Long, totalBytes: Long) -> Unit,
): Long {
    // This guard comes first, so a negative cap fails even for an empty stream.
    require(maxBytes >= 0) { "maxBytes must not be negative" }
    // An unknown length (-1) never trips this check; the streaming check below still applies.
    if (declaredLength > maxBytes) throw AppException(AppError.ResponseTooLarge(maxBytes))

    val buffer = ByteArray(16 * 1024)
    var copied = 0L
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        if (read == 0) continue
        // Compared as maxBytes - read to avoid overflowing copied + read; for example, with
        // maxBytes 100, copied 90 and read 16, 90 > 84 fails before the chunk is written.
        if (copied > maxBytes - read) throw AppException(AppError.ResponseTooLarge(maxBytes))
        out.write(buffer, 0, read)
        copied += read
        // Reported after every chunk; totalBytes is the declared length and may be -1 when
        // unknown.
        onProgress(copied, declaredLength)
    }
    return copied
}
