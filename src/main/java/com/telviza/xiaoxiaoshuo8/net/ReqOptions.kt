/*
 * Bundles per-request settings with defaults, so a call site names only what differs, e.g.
 * ReqOptions(forceFresh = true).
 */
package com.telviza.xiaoxiaoshuo8.net

import android.os.Build
import com.telviza.xiaoxiaoshuo8.data.discuz.DiagOp

/** 单次请求的选项。 */
data class ReqOptions(
    val referer: String? = null,
    /** 响应体上限；声明长度或实际读取超过即拒收。 */
    val maxBytes: Long = 8L * 1024 * 1024,
    /** 跳过 HTTP 缓存，强制走网络。 */
    val forceFresh: Boolean = false,
    val diagnostic: DiagOp? = null,
    val acceptImageOnly: Boolean = false,
    val followRedirects: Boolean = true,
    val retryOnConnectionFailure: Boolean = true,
    /** 响应头和页面都没给字符集时的解码字符集。 */
    val fallbackCharset: String = "UTF-8",
    val omitEmptyValues: Boolean = false,
    val userAgent: Lazy<String> = DEFAULT_USER_AGENT,
) {
    companion object {
        /**
         * Built on first read from the device's Android release and model, then reused by every
         * options value that keeps this default.
         */
        val DEFAULT_USER_AGENT: Lazy<String> = lazy {
            "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        }
    }
}
