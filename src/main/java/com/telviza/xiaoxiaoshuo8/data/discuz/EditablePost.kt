package com.telviza.xiaoxiaoshuo8.data.discuz

/** A post as its edit page offers it, with the form fields an edit submission must carry back. */
data class EditablePost(
    val tid: String,
    val pid: String,
    val fid: String,
    val subject: String,
    val message: String,
    val subjectEditable: Boolean,
    val firstPost: Boolean,
    val formhash: String,
    val retainedFields: Map<String, String>,
    val attachments: List<ExistingPostAttachment>,
)
