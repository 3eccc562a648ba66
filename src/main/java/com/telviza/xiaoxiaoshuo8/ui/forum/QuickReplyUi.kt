/*
 * Sealed set of send phases and outcomes: Idle, Uploading and Submitting carry no data, Done holds
 * the post id, Failed the error.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.core.AppError

    /** 发送结果的一次性事件。 */
    internal sealed interface QuickReplyUi {
        /** 发送成功，`moderated` 标记入审核区。 */
        data class Done(val pid: String, val moderated: Boolean) : QuickReplyUi
        data class Failed(val error: AppError) : QuickReplyUi
        object Idle : QuickReplyUi
        object Uploading : QuickReplyUi
        object Submitting : QuickReplyUi
    }
