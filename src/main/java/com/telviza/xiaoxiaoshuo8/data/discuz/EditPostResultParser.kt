package com.telviza.xiaoxiaoshuo8.data.discuz

import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException

/** Reads the result of an edit submitted with handlekey qbyedit. */
object EditPostResultParser {
    /** Message codes of an accepted edit; all but post_edit_succeed await moderation. */
    val successCodes = setOf("post_edit_succeed", "edit_newthread_mod_succeed", "edit_reply_mod_succeed")

    /** errorhandle_qbyedit('message', …): group 1 is the message. */
    val failure = Regex("""errorhandle_qbyedit\('((?:[^'\\]|\\.)*)'""")

    /** succeedhandle_qbyedit('location', 'notice', {json}). */
    val success = Regex("""succeedhandle_qbyedit\('((?:[^'\\]|\\.)*)',\s*'((?:[^'\\]|\\.)*)',\s*(\{[^}]*\})""")

    fun fail(message: String): Nothing = throw AppException(AppError.Site(message))

    fun unescapeJs(s: String): String =
        Regex("""\\(.)""").replace(s) { if (it.groupValues[1] == "n") "\n" else it.groupValues[1] }
}
