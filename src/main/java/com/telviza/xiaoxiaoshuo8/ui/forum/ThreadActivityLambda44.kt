package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.DialogInterface

internal class ThreadActivityLambda44(
    private val argOuter: ThreadActivity,
    private val argFocused: Boolean,
    private val argIndex: Int
) : DialogInterface.OnClickListener {
    /**
     * Index 0 launches the editor directly. Any other index opens it with the first flag set.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = when (argIndex) {
        0 -> argOuter.launchReplyEditor(false, argFocused)
        else -> argOuter.openReplyEditor(true, argFocused)
    }
}
