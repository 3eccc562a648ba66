/*
 * Shows a search dialog whose positive button passes the entered text to onSubmit. The dialog
 * closes only when onSubmit returns true; otherwise the error text appears under the field.
 * Listeners are set in the show listener because the dialog's buttons exist only after it is
 * shown.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.DialogChapterSearchBinding
import com.telviza.xiaoxiaoshuo8.ui.base.SearchDialogEditorActionListener

fun AppCompatActivity.showSearchDialog(titleRes: Int, hintRes: Int, errorRes: Int, onSubmit: (String) -> Boolean) {
    val binding = DialogChapterSearchBinding.inflate(layoutInflater)
    binding.searchInputLayout.hint = getString(hintRes)
    val dialog = MaterialAlertDialogBuilder(this)
        .setTitle(titleRes)
        .setView(binding.root)
        .setNegativeButton(R.string.common_cancel, null)
        .setPositiveButton(R.string.common_search, null)
        .create()
    dialog.setOnShowListener {
        fun submit() {
            val text = binding.searchInput.text?.toString()
            if (onSubmit(text ?: "")) {
                dialog.dismiss()
            } else {
                binding.searchInputLayout.error = getString(errorRes)
            }
        }
        // Replacing the listener after show stops the default auto-dismiss, so a rejected query
        // leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submit() }
        binding.searchInput.setOnEditorActionListener(SearchDialogEditorActionListener(dialog))
    }
    dialog.show()
}
