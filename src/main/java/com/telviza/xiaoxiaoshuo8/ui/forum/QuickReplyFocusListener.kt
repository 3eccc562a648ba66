/*
 * Tracks focus of the quick reply input: kind 0 casts target to QuickReplyComposer, stores
 * hasFocus and refreshes the actions row, and other kinds do nothing.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.annotation.SuppressLint
import android.view.View

    @SuppressLint("RestrictedApi")
    internal class QuickReplyFocusListener(private val kind: Int, private val target: Any) : View.OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            when (kind) {
                0 -> {
                    val target = this.target as QuickReplyComposer
                    target.inputFocused = hasFocus
                    target.refreshActionsRow()
                }

            }
        }
    }
