/*
 * Clears the URL field's error each time its text changes, so an error message goes away as soon
 * as the user edits the address.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.text.Editable
import android.text.TextWatcher

import com.google.android.material.textfield.TextInputLayout

// target 0 serves the link dialog, any other value the network image dialog
class UrlFieldTextWatcher(private val urlField: TextInputLayout, private val target: Int) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Both branches clear the error, so target does not change the behaviour.
        when (target) {
            0 -> urlField.error = null
            else -> urlField.error = null
        }
    }

    /**
     * Only the state after the change matters; the before and during callbacks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
