/*
 * Mirrors each edit of the view's text into its RichDocument. beforeTextChanged sets changing.
 * onTextChanged replaces the edited range with glyphs carrying inherited formats and publishes the
 * new body. afterTextChanged clears changing, redecorates and reports a format change.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import android.text.Editable
import android.text.TextWatcher

/** Keeps [RichBodyView]'s document in step with the edited text. */
internal class RichBodyTextWatcher(private val target: RichBodyView) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        target.changing = true
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Edits made while applying, or while rejectedSelection is set, are not copied into the
        // document.
        if (!target.applying && target.rejectedSelection == null && s != null) {
            // New text takes pending typing formats if any, else those of the replaced range start
            // until start+before.
            val inherited = target.typingFormats ?: target.document.formatsAt(start, start + before)
            val subSequence = s.subSequence(start, count + start)
            val glyphs = ArrayList<RichDocument.Glyph>(subSequence.length).apply {
                for (i in 0 until subSequence.length) {
                    add(RichDocument.Glyph(subSequence[i], inherited))
                }
            }
            target.document = target.document.replace(glyphs, start, before)
            target.source = target.document.body()
            target.onBodyChanged?.invoke(target.source)
        }
    }

    override fun afterTextChanged(s: Editable?) {
        target.changing = false
        if (!target.applying) {
            target.decorate()
            target.onFormatChanged?.invoke()
        }
    }
}
