/*
 * Provides two image helpers. One sniffs whether a file is SVG text by reading only its first few
 * kilobytes. The other canonicalizes an image URL so that different spellings of the same address
 * become one string. Neither helper touches the network.
 */
package com.telviza.xiaoxiaoshuo8.ui.img

import java.io.File
import java.net.URI

/**
 * 嗅探文件头是否为 SVG 文本。版式放宽：UTF-8 BOM、前导空白/注释、XML 声明、
 * DOCTYPE 之后才是根元素；`(?=[\s>/])` 保证根标签是 `<svg>` 而非 `<svgfoo>` 一类前缀。
 */
internal val SVG_ROOT_RE = Regex(
    "^\\s*\\uFEFF?\\s*(?:(?:<\\?xml\\b.*?\\?>)\\s*|(?:<!--.*?-->)\\s*|" +
        "(?:<!doctype\\b(?:[^>\\\"']|\\\"[^\\\"]*\\\"|'[^']*')*>)\\s*)*" +
        "<svg(?=[\\s>/])",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
)
/**
 * The root element must begin within this many bytes; a longer preamble of comments or doctype
 * makes isSvg return false.
 */
private const val SVG_SNIFF_BYTES = 4096

/** 判文件是否为 SVG（只读前 [SVG_SNIFF_BYTES] 字节，不解析整文件）。 */
fun isSvg(file: File): Boolean {
    if (!file.isFile || file.length() <= 0L) return false
    val buf = ByteArray(SVG_SNIFF_BYTES)
    var n = 0
    file.inputStream().use {
        // read may return fewer bytes than requested, so the loop continues until the buffer is
        // full or the stream ends.
        while (n < buf.size) {
            val read = it.read(buf, n, buf.size - n)
            if (read <= 0) break
            n += read
        }
    }
    if (n <= 0) return false
    val head = String(buf, 0, n, Charsets.UTF_8)
    return SVG_ROOT_RE.containsMatchIn(head)
}

/**
 * 规整图片 URL：小写 scheme/host、去默认端口、规整 path、丢 fragment。
 * 例如 `HTTPS://Img.Example:443/p/1.jpg?v=1#frag` 规整为 `https://img.example/p/1.jpg?v=1`。
 * 无 scheme 或 host 的 URL 以及解析失败时仅丢 fragment。
 */
fun normalizeImageUrl(url: String?): String {
    val src = url?.trim().orEmpty()
    if (src.isEmpty()) return ""
    return try {
        val uri = URI(src).normalize()
        val scheme = uri.scheme?.lowercase() ?: return src.substringBefore('#')
        val host = uri.host?.lowercase() ?: return src.substringBefore('#')
        val port = uri.port
        val portPart =
            if (port == -1 || (scheme == "http" && port == 80) || (scheme == "https" && port == 443)) "" else ":$port"
        val userInfo = uri.rawUserInfo?.let { "$it@" } ?: ""
        // Wraps an IPv6 host in brackets again if it came back without them.
        val hostPart = if (':' in host && !host.startsWith("[")) "[$host]" else host
        val path = uri.rawPath.orEmpty().ifEmpty { "/" }
        val query = uri.rawQuery?.let { "?$it" } ?: ""
        "$scheme://$userInfo$hostPart$portPart$path$query"
    } catch (e: Throwable) {
        src.substringBefore('#')
    }
}
