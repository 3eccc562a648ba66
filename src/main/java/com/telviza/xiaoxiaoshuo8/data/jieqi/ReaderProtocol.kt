package com.telviza.xiaoxiaoshuo8.data.jieqi

import com.telviza.xiaoxiaoshuo8.net.HttpResponse
import com.telviza.xiaoxiaoshuo8.ui.base.failParse

import org.json.JSONException
import org.json.JSONObject

/**
 * Reader protocol details: URL canonicalisation and payload gates kept in one
 * place so every caller applies the same contract.
 */
object ReaderProtocol {
    val ID = Regex("""[0-9]+""")

    /** Canonical site-relative form used by the protocol payloads. */
    fun canonicalPath(rawUrl: String): String? {
        val path = JieqiSite.pathOf(rawUrl) ?: return null
        // Book paths get exactly one trailing slash, so "/12_345" and "/12_345/" produce the same
        // key. Other paths are unchanged.
        return if (JieqiSite.isBookUrl(path)) path.trimEnd('/') + "/" else path
    }

    /** Resolves only the server's purely numeric chapter id to a first-party chapter URL. */
    fun chapterUrl(id: Any?, bookPath: String): String {
        val cid = (id as? String) ?: throw failParse()
        if (!ID.matches(cid)) throw failParse()
        // bookPath is concatenated directly, so it must end in "/" as canonicalPath produces. For
        // example, "/12_345/" plus "678" gives ".../12_345/678.html".
        return JieqiSite.BASE + bookPath + cid + ".html"
    }

    /**
     * Accepts only responses bound to [expectedPath]. Pages may be HTML;
     * JSON reads must be version-1 JSON for that same route.
     */
    fun payload(response: HttpResponse, expectedPath: String): JSONObject? {
        val expectedKey = canonicalPath(expectedPath) ?: throw failParse()
        val finalKey = canonicalPath(response.finalUrl ?: "") ?: throw failParse()
        // A response whose final URL differs from the requested route after canonicalisation is
        // rejected.
        if (finalKey != expectedKey) throw failParse()
        return when (response.contentType.substringBefore(';').trim().lowercase()) {
            "", "text/html", "application/xhtml+xml" -> null
            "application/json" -> try {
                JSONObject(String(response.body, Charsets.UTF_8)).also {
                    // Version must be the JSON integer 1, so the string "1" fails. Path must equal
                    // the canonical key exactly.
                    if (it.opt("version") != 1 || it.opt("path") != expectedKey) throw failParse()
                }
            } catch (_: JSONException) {
                // Malformed JSON fails the same way as a contract mismatch.
                throw failParse()
            }
            else -> throw failParse()
        }
    }

    /** Book/chapter titles must always be present and non-blank in JSON payloads. */
    fun requiredText(payload: JSONObject): String =
        (payload.opt("title") as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: throw failParse()
}
