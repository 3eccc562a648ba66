/*
 * Parses and classifies forum addresses. parse accepts only http or https URIs that have a host.
 * resolve turns a possibly relative href into such an absolute address by passing it back through
 * parse. parameter reads one decoded query value, and isAnnouncement uses it to recognise the
 * announcement page.
 */
package com.telviza.xiaoxiaoshuo8.data.discuz

import java.net.URI
import java.net.URLDecoder

/** 论坛地址的解析与判定。 */
object ForumUrls {

    /**
     * Host is compared without case against the host of DiscuzSite.ORIGIN, scheme and port are
     * ignored, and the path must be exactly /forum.php.
     */
    fun isAnnouncement(uri: URI): Boolean =
        uri.host.equals(URI(DiscuzSite.ORIGIN).host, ignoreCase = true) &&
            uri.path == "/forum.php" &&
            parameter(uri, "mod") == "announcement"

    /** 解析 http(s) 地址；不合格返回 null。 */
    fun parse(url: String): URI? = runCatching { URI(url) }.getOrNull()?.takeIf {
        it.scheme?.lowercase() in setOf("http", "https") && !it.host.isNullOrBlank()
}

    fun resolve(base: String, href: String): String? {
        if (href.isBlank()) return null
        val resolved = runCatching { URI(base).resolve(href.trim()).toString() }.getOrNull() ?: return null
        return parse(resolved)?.toString()
}

    /**
     * The first pair whose decoded key matches wins, so "a=1&a=2" gives "1"; a pair without '='
     * gives "", and an undecodable value skips to later pairs.
     */
    fun parameter(uri: URI, name: String): String? {
        val query = uri.rawQuery.orEmpty()
        return query.split('&').firstNotNullOfOrNull { pair ->
            val encodedKey = pair.substringBefore('=')
            val key = runCatching {
                URLDecoder.decode(encodedKey, "UTF-8")
            }.getOrNull() ?: return@firstNotNullOfOrNull null
            if (key != name) {
                return@firstNotNullOfOrNull null
            }
            val encodedValue = pair.substringAfter('=', "")
            runCatching {
                URLDecoder.decode(encodedValue, "UTF-8")
            }.getOrNull()
        }
    }
}
