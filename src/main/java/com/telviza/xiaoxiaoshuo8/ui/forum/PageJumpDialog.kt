/*
 * Builds a dialog that asks for a page number between 1 and pageCount and hands a valid one to
 * onJump. The OK handler is installed when the dialog is shown, so an invalid entry keeps the
 * dialog open.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Context
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.SearchDialogEditorActionListener
import com.telviza.xiaoxiaoshuo8.ui.base.dialogInput

fun Context.showPageJumpDialog(pageCount: Int, current: Int?, title: String, onJump: (Int) -> Unit): AlertDialog {
    val (view, input) = dialogInput(getString(R.string.forum_page_range, pageCount))
    if (current != null) {
        input.setText(current.toString())
        input.selectAll()
    }
    val dialog = MaterialAlertDialogBuilder(this)
        .setTitle(title)
        .setView(view)
        .setPositiveButton(R.string.common_ok, null)
        .setNegativeButton(R.string.common_cancel, null)
        .create()
    // The builder's positive button would dismiss the dialog on any tap, so its click listener is
    // replaced once the dialog exists. Replacing it lets validation fail without closing the
    // dialog.
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val page = input.text.toString().trim().toIntOrNull()
            // With pageCount 10, entries such as "0", "11" or "abc" show the range error. An entry
            // of " 3 " is trimmed and jumps to page 3.
            if (page == null || page !in 1..pageCount) {
                input.error = getString(R.string.forum_page_range, pageCount)
            } else {
                onJump(page)
                dialog.dismiss()
            }
        }
    }
    input.imeOptions = EditorInfo.IME_ACTION_SEARCH
    input.setOnEditorActionListener(SearchDialogEditorActionListener(dialog))
    dialog.show()
    return dialog
}
