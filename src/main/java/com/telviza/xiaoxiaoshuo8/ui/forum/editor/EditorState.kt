/*
 * Holds the forum editor's whole screen state as one immutable value, with derived flags that
 * decide whether the screen shows progress, accepts input or still has uploads pending.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.data.discuz.PostResult

data class EditorState(
    val subject: String = "",
    val body: EditorBody = EditorBody(),
    val attachments: List<EditorAttachment> = emptyList(),
    val uploads: List<UploadItem> = emptyList(),
    val operation: String? = null,
    val preview: Boolean = false,
    val error: AppError? = null,
    val result: PostResult? = null,
    val uncertain: Boolean = false,
    val restoring: Boolean = true,
    val loadFailed: Boolean = false,
    val subjectEditable: Boolean = true,
    val subjectRequired: Boolean = false,
    val quoteAuthor: String = "",
    val quotePreview: String = "",
    val quoteAvatar: String = "",
    val quoteNotice: String? = null,
) {
    /**
     * Busy while a restore is running or while any named operation is set, whatever its name.
     */
    val busy: Boolean get() = restoring || operation != null
    /**
     * Only an operation named "submit" locks input, so other operations leave the fields editable;
     * a restore in progress or a failed load also locks them.
     */
    val inputReady: Boolean get() = !restoring && !loadFailed && operation != "submit"
    /**
     * Any upload not yet in the Uploaded state counts, and an empty uploads list gives false.
     */
    val unresolvedUploads: Boolean get() = uploads.any { it.status != UploadStatus.Uploaded }
}
