/*
 * Builds Discuz forum URLs: mobile API calls, avatars, thread, reply and edit pages, and absolute
 * forms of site links. Each URL starts from ORIGIN, which is read from the system property on
 * every access. absolute() checks ALLOWED_HOSTS, which includes ORIGIN's own host, and drops links
 * to other hosts.
 */
package com.telviza.xiaoxiaoshuo8.data.discuz

import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import java.util.TimeZone

object DiscuzSite {
    /** 论坛地址：系统属性 forum.origin（运行与测试指向本机替身），缺省为论坛自己的地址。 */
    val ORIGIN: String
        get() = System.getProperty("forum.origin") ?: "https://bbs.forum-site.example"
    val TIME_ZONE: TimeZone = TimeZone.getTimeZone("GMT+08:00")
    val ALLOWED_HOSTS: Set<String>
        get() = setOf(URI(ORIGIN).host.lowercase(Locale.ROOT), "bbs.forum-site.example", "www.forum-site.example", "forum-site.example")

    fun api(module: String, params: Map<String, String>): String =
        buildString {
            append(ORIGIN).append("/api/mobile/index.php?version=4&module=").append(module)
            // Only values are URL-encoded, so page 'a b' is appended as '&page=a+b'.
            params.forEach { (key, value) ->
                append('&').append(key).append('=')
                append(URLEncoder.encode(value, "UTF-8"))
            }
        }

    /**
     * A blank uid or '0' yields an empty string rather than a URL.
     */
    fun avatar(uid: String, size: String): String =
        if (uid.isBlank() || uid == "0") "" else "$ORIGIN/uc_server/avatar.php?uid=$uid&size=$size"

    fun upgradeAvatarSize(url: String): String =
        if (url.isBlank()) "" else if (url.contains("avatar.php")) {
            // Only a lowercase size value is replaced, so size=small becomes size=big.
            url.replace(Regex("size=[a-z]+"), "size=big")
        } else {
            url
        }

    /** Makes site-relative links absolute; absolute links are kept only for the forum's own hosts. */
    fun absolute(url: String): String {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return ""
        // Text without '://' is treated as site-relative: 'forum.php?x' and '/forum.php?x' both
        // become ORIGIN/forum.php?x.
        if (!trimmed.contains("://")) {
            return ORIGIN + if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        }
        // An unparsable URI or one with no host yields an empty string, and the host comparison
        // ignores case.
        val host = runCatching { URI(trimmed).host }
            .getOrNull()
            ?: return ""
        return if (host.lowercase(Locale.ROOT) in ALLOWED_HOSTS) trimmed else ""
    }

    fun threadPage(page: Int, tid: String): String =
        "$ORIGIN/forum.php?mod=viewthread&tid=$tid&page=$page"

    fun editPostPage(tid: String, pid: String): String =
        "$ORIGIN/forum.php?mod=post&action=edit&tid=$tid&pid=$pid&mobile=no"

    fun favorites(page: Int): String =
        api("myfavthread", mapOf("page" to "$page"))

    /**
     * With a blank fid, the fid parameter is left out entirely.
     */
    fun replyPostPage(fid: String, tid: String): String =
        if (fid.isBlank()) {
            "$ORIGIN/forum.php?mod=post&action=reply&tid=$tid"
        } else {
            "$ORIGIN/forum.php?mod=post&action=reply&fid=$fid&tid=$tid"
        }
}
