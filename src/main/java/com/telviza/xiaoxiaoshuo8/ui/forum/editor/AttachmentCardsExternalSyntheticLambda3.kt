/*
 * A no-argument action that passes the upload item's id to a popup field called as a function:
 * mLayoutParams when classId is 0, otherwise mTmpDisplayFrame.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import androidx.appcompat.widget.TooltipPopup

class AttachmentCardsExternalSyntheticLambda3(
    val popup: TooltipPopup,
    val item: UploadItem,
    val classId: Int,
) : () -> Unit {

    override fun invoke() {
        when (classId) {
            0 -> (popup.mLayoutParams as (Any?) -> Unit).invoke(item.id)
            else -> (popup.mTmpDisplayFrame as (Any?) -> Unit).invoke(item.id)
        }
    }
}
