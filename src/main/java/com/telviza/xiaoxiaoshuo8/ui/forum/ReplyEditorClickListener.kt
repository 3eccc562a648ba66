/*
 * Dialog button handler for ThreadActivity's reply editor: classId 0 calls
 * launchReplyEditor(false, focused), and any other value calls openReplyEditor(true, focused).
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.DialogInterface

internal class ReplyEditorClickListener(
    private val activity: ThreadActivity,
    private val focused: Boolean,
    private val classId: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = when (classId) {
        0 -> activity.launchReplyEditor(false, focused)
        else -> activity.openReplyEditor(true, focused)
    }
}
