package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class LinkDialogShowListener(
    private val dialog: AlertDialog,
    private val activity: PostEditorActivity,
    private val linkUrl: TextInputEditText,
    private val linkLabel: TextInputEditText,
    private val urlField: TextInputLayout,
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        // The handler is installed after show, so this button skips the builder's default dismiss
        // and closes only through this code.
        // The URL field's text is checked and wrapped by EditorLinkClickListener; blank link text
        // falls back to the address.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
            EditorLinkClickListener(dialog, activity, linkUrl, linkLabel, urlField),
        )
    }
}
