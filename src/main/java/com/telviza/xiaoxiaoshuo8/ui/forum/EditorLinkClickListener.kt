/*
 * Handles the confirm button of the link dialog. It validates the URL through networkCode and
 * builds a [url=…]label[/url] code. It then inserts that code into the post editor's message and
 * closes the dialog. If the URL is rejected or the label holds a forbidden character, it sets an
 * error on the URL field and returns, so the dialog stays open.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.view.View

import androidx.appcompat.app.AlertDialog

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.render
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

internal class EditorLinkClickListener(
    private val dialog: AlertDialog,
    private val activity: PostEditorActivity,
    private val urlInput: TextInputEditText,
    private val labelInput: TextInputEditText,
    private val urlLayout: TextInputLayout,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val url = urlInput.text?.toString().orEmpty()
        val label = labelInput.text?.toString().orEmpty()
        val code = networkCode(url)
        if (code == null) {
            urlLayout.error = activity.getString(R.string.editor_link_invalid)
            return
        }

        // A result wrapped in image tags is unwrapped; for example, [img]x[/img] becomes x.
        val cleanUrl = code.removePrefix("[img]").removeSuffix("[/img]")
        // A blank label falls back to the URL itself as the link text.
        val safeText = label.trim().ifEmpty { cleanUrl }
        // The link text must not be able to break out of the [url] tag.
        val insertCode = if (safeText.any { it == '[' || it == ']' || it.isISOControl() }) {
            urlLayout.error = activity.getString(R.string.editor_link_invalid)
            return
        } else {
            "[url=$cleanUrl]$safeText[/url]"
        }

        val message = activity.binding.message
        // A disabled message field gets nothing inserted, but the dialog still closes.
        if (message.isEnabled) {
            if (message.selectionContainsCode()) {
                message.exitBlock()
            }
            message.insertCodeInternal(insertCode)
        }
        dialog.dismiss()
    }
}
