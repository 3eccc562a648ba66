/*
 * Replaces the network-image dialog's positive button handler once the dialog is shown, so the
 * button inserts the typed image URL into the message editor before closing.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ImageDialogShowListener(
    private val dialog: AlertDialog,
    private val activity: PostEditorActivity,
    private val text: TextInputEditText,
    private val urlField: TextInputLayout,
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        // This handler is set after show, so the dialog closes only through the dismiss call
        // below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // A null field text yields an empty string instead of failing.
            val url = text.text?.trim()?.toString().orEmpty()
            urlField.error = null
            activity.binding.message.insertImage(url)
            dialog.dismiss()
        }
    }
}
