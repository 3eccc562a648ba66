/*
 * A no-argument action over one attachment: when classId is 0 it calls the popup's view with the
 * attachment, and any other value hands the attachment to mMessageView, called as a function.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import androidx.appcompat.widget.TooltipPopup

class AttachmentCardsExternalSyntheticLambda1(
    val popup: TooltipPopup,
    val attachment: EditorAttachment,
    val classId: Int,
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            0 -> popup.view(attachment)
            else -> (popup.mMessageView as (EditorAttachment) -> Unit).invoke(attachment)
        }
    }
}
