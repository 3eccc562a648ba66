/*
 * Saved editor content, with checks for whether a reply or a full post holds anything worth
 * keeping.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

data class PostDraft(
    val subject: String = "",
    val message: String = "",
    val attachments: List<EditorAttachment> = emptyList(),
    val quote: DraftQuote? = null,
    val uncertain: Boolean = false,
) {
    /**
     * A blank quote bbcode does not count, but the uncertain flag counts as content even when the
     * message is empty.
     */
    val hasReplyContent: Boolean
        get() = message.isNotBlank() || attachments.isNotEmpty() || !quote?.bbcode.isNullOrBlank() || uncertain

    val hasContent: Boolean
        get() = subject.isNotBlank() || hasReplyContent
}
