/*
 * Wraps a fetched HTTP body as raw bytes and turns it into text, a Jsoup document or a JSON
 * object. The charset comes from the Content-Type header when supported, otherwise from the
 * fallback. document() instead passes Jsoup a null charset when the first 4096 bytes contain a
 * meta charset tag, so the page's own declaration wins. json() decodes as UTF-8 and retries once
 * after repair().
 */
package com.telviza.xiaoxiaoshuo8.net

import java.io.ByteArrayInputStream
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class HttpResponse(val code: Int, val finalUrl: String?, val contentType: String, val body: ByteArray, val fallbackCharset: String) {

    fun text(): String {
        // Tries the header charset first, then the fallback, skipping unsupported names. With
        // neither usable, the text decodes as ISO-8859-1, which maps every byte to a character.
        val charsetName = listOf(headerCharset, fallbackCharset)
            .filterNotNull()
            .firstOrNull { supported(it) }
        return String(body, if (charsetName == null) Charsets.ISO_8859_1 else Charset.forName(charsetName))
    }

    fun document(): Document = Jsoup.parse(ByteArrayInputStream(body), headerCharset ?: body.headCharset(fallbackCharset), finalUrl)

    fun json(): JSONObject {
        val raw = String(body, Charsets.UTF_8)
        return try {
            JSONObject(raw)
        } catch (_: JSONException) {
            JSONObject(repair(raw))
        }
    }

    val headerCharset: String?
        get() = CHARSET_RE.find(contentType)?.groupValues?.get(1)?.takeIf { supported(it) }

    // Inserts an empty string value after keys that have no value (e.g. `"a":,`).
    private fun repair(raw: String): String {
        val out = StringBuilder(raw.length + 16)
        // strict is true while inside a string literal, and a backslash copies the next character
        // so an escaped quote doesn't end it. Example: {"a":,"b":1} becomes {"a":"","b":1}.
        var strict = false
        var i = 0
        while (i < raw.length) {
            val c = raw[i]
            out.append(c)
            if (strict && c == '\\' && i + 1 < raw.length) {
                out.append(raw[++i])
            } else if (c == '"') {
                strict = !strict
            } else if (!strict && c == ':') {
                var j = i + 1
                while (j < raw.length && raw[j].isWhitespace()) j++
                if (j < raw.length && (raw[j] == ',' || raw[j] == '}' || raw[j] == ']')) out.append("\"\"")
            }
            i++
        }
        return out.toString()
    }

    companion object {
        val CHARSET_RE = Regex("""(?i)(?:^|;)\s*charset\s*=\s*["']?([^;"'\s]+)""")
        val META_CHARSET_RE = Regex("""(?i)<meta[^>]+charset\s*=\s*["']?[\w-]+""")
        private val CONTROL_RE = Regex("[\\x00-\\x1F\\x7F]+")
        private val BINARY_TYPES = listOf("image/", "video/", "audio/", "font/")
        private val BINARY_EXACT = setOf("image", "application/octet-stream", "application/zip", "application/pdf", "application/x-7z-compressed", "application/x-rar-compressed")
        fun supported(name: String?) = name != null && runCatching { Charset.isSupported(name) }.getOrDefault(false)

        // No charset in the header: let Jsoup use a <meta> charset if present, else the fallback.
        private fun ByteArray.headCharset(fallback: String): String? {
            if (META_CHARSET_RE.containsMatchIn(String(this, 0, minOf(size, 4096), Charsets.ISO_8859_1))) return null
            return fallback.takeIf(::supported)
        }

    }
}
