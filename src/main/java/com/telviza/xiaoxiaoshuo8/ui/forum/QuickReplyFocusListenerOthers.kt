package com.telviza.xiaoxiaoshuo8.ui.forum

import android.annotation.SuppressLint
import android.view.View
import com.google.android.material.textfield.ClearTextEndIconDelegate
import com.google.android.material.textfield.DropdownMenuEndIconDelegate

/**
 * The other branches of the merged focus listener: 1 is the download history search field (its
 * screen is not written yet); 2 and else reach material's package-private end-icon delegates, a
 * library's internals. Left out of the build.
 */
@SuppressLint("RestrictedApi")
internal class QuickReplyFocusListenerOthers(private val kind: Int, private val target: Any) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (kind) {
                1 -> (this.target as DownloadHistoryActivity).render()
                2 -> {
                    val target = this.target as ClearTextEndIconDelegate
                    target.animateIcon(target.shouldBeVisible())
                }

                else -> {
                    val target = this.target as DropdownMenuEndIconDelegate
                    target.editTextHasFocus = hasFocus
                    target.refreshIconState()
                    // Losing focus unchecks the end icon and clears the dirty flag, so no checked
                    // state outlives focus.
                    if (!hasFocus) {
                        target.setEndIconChecked(false)
                        target.dropdownPopupDirty = false
                    }
                }
        }
    }
}
