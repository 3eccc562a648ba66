/*
 * Immutable record of one post: author, time as text and as epoch, floor, HTML body, images,
 * attachments with their access state, comments, and optional edit info.
 */
package com.telviza.xiaoxiaoshuo8.model

data class ForumPost(
    val pid: String,
    val author: String,
    val authorId: String,
    val avatar: String,
    val timeText: String,
    val timeEpoch: Long,
    val floor: String,
    val messageHtml: String,
    val images: List<String>,
    val attachmentState: AttachmentState,
    val attachments: List<ForumAttachment>,
    val comments: List<ForumComment>,
    val subject: String,
    val edited: PostEditInfo?
) {
    enum class AttachmentState {
        None,
        NeedLogin,
        NoPermission
    }
}
