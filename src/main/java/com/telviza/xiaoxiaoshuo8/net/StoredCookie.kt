package com.telviza.xiaoxiaoshuo8.net

import okhttp3.Cookie

/**
 * Data-class equality compares all eight fields, so two cookies that differ only in expiry are not
 * equal.
 */
data class StoredCookie(
    /** Cookie 名。 */
    val name: String,
    /** Cookie 值。 */
    val value: String,
    /** 域。 */
    val domain: String,
    /** 路径。 */
    val path: String,
    /** 过期时间戳（毫秒）；≤ 当前时间 视为过期。 */
    val expiresAt: Long,
    /** 是否仅 HTTPS 送达。 */
    val secure: Boolean,
    /** 是否仅 HTTP 可访问。 */
    val httpOnly: Boolean,
    /** 是否仅限该 host（无 Domain 属性）。 */
    val hostOnly: Boolean,
) {
    // 253402300799000 = 9999-12-31T23:59:59Z，达到此值的视为永不过期。
    fun isExpired(now: Long): Boolean = expiresAt < 253402300799000L && expiresAt <= now
}


internal fun StoredCookie.toOkHttp(): Cookie = Cookie.Builder()
    .name(name)
    .value(value)
    .path(path)
    .expiresAt(expiresAt)
    .apply { if (hostOnly) hostOnlyDomain(domain) else domain(domain) }
    .apply { if (secure) secure() }
    .apply { if (httpOnly) httpOnly() }
    .build()


internal fun Cookie.toStored(): StoredCookie =
    StoredCookie(name, value, domain, path, expiresAt, secure, httpOnly, hostOnly)
