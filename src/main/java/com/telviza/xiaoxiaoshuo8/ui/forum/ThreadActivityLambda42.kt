package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

internal class ThreadActivityLambda42(
    private val argDialog: AlertDialog,
    private val argInput: EditText,
    private val argOuter: ThreadActivity,
) : DialogInterface.OnShowListener {
    /**
     * getButton returns null until the dialog is shown. The replaced listener also stops the
     * automatic dismiss on tap.
     */
    override fun onShow(dialog: DialogInterface) {
        // The positive button gets its own click handler once the dialog is shown.
        argDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(PostCommentsLambda3(argInput, argOuter, argDialog, 3))
    }
}
