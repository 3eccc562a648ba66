/*
 * Immutable snapshot of the quick reply form; the derived properties are recomputed from the
 * stored fields on each read.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.ui.base.composeAttachments
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorAttachment
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.UploadItem
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.UploadStatus

    /**
     * 快速回复状态：正文、引用、附件、上传清单、忙碌/上传标志。
     */
    internal data class QuickReplyState(
        val message: String = "",
        val quoted: QuickQuote? = null,
        val attachments: List<EditorAttachment> = emptyList(),
        val uploads: List<UploadItem> = emptyList(),
        val busy: Boolean = false,
        val uploading: Boolean = false,
    ) {
        /** 提交出去的完整正文：quote 引用 + 合入附件的用户正文。 */
        val composedMessage: String
            get() = (quoted?.bbcode ?: "") + composeAttachments(message, attachments)

        /**
         * True if any upload has a status other than Uploaded; an empty uploads list gives false.
         */
        val unresolvedUploads: Boolean
            get() = uploads.any { it.status != UploadStatus.Uploaded }

        /**
         * Either flag alone is enough to count as occupied.
         */
        val uploadingOrBusy: Boolean
            get() = uploading || busy
    }
