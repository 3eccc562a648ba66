/*
 * Text view for post bodies that lets users select text and also follow links.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Context
import android.text.method.LinkMovementMethod
import androidx.appcompat.widget.AppCompatTextView

class PostTextView(context: Context) : AppCompatTextView(context) {
    init {
        // Set before the link movement method, because making text selectable replaces the
        // movement method.
        setTextIsSelectable(true)
        movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reinstall the link movement method on every attach.
        movementMethod = null
        movementMethod = LinkMovementMethod.getInstance()
    }
}
