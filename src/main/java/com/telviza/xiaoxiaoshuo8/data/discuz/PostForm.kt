package com.telviza.xiaoxiaoshuo8.data.discuz

/**
 * One submission: a new thread in fid [target], a reply to tid [target], or (with [edit]) an edit of
 * that post. [attachAids] are newly uploaded attachments to bind to the post.
 */
class PostForm(
    val target: String,
    val newThread: Boolean,
    val subject: String,
    val message: String,
    val attachAids: List<String>,
    val quote: DiscuzReplyQuote? = null,
    editOriginal: EditablePost? = null,
) {
    val edit: EditablePost? = editOriginal

    /** The posted fields; an edit carries the fields its edit page asked to keep. */
    fun fields(formhash: String): Map<String, String> = linkedMapOf<String, String>().apply {
        edit?.let { original ->
            putAll(original.retainedFields)
            original.attachments.forEach { putAll(it.fields) }
        }
        put("formhash", formhash)
        put("subject", subject)
        put("message", message)
        quote?.let { putAll(it.fields) }
        attachAids.forEach { put("attachnew[$it][description]", "") }
    }
}
