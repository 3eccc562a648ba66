package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import android.text.Editable
import android.text.TextWatcher

/** Keeps [RichBodyView]'s document in step with the edited text. */
internal class RichBodyTextWatcher(private val target: RichBodyView) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        target.changing = true
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val adapter2 = target
        if (!adapter2.applying && adapter2.rejectedSelection == null && s != null) {
            // Inserted characters take pending typing formats if set, otherwise the
            // formats of the replaced range [start, start + before).
            val inherited = adapter2.typingFormats ?: adapter2.document.formatsAt(start, start + before)
            // The inserted text spans [start, start + count); typing "ab" over one
            // character at 3 gives count 2, before 1.
            val subSequence = s.subSequence(start, count + start)
            val glyphs = ArrayList<RichDocument.Glyph>(subSequence.length).apply {
                for (i in 0 until subSequence.length) {
                    add(RichDocument.Glyph(subSequence[i], inherited))
                }
            }
            // Replacing before glyphs at start with the new ones keeps the document in
            // step with the edited text.
            adapter2.document = adapter2.document.replace(glyphs, start, before)
            adapter2.source = adapter2.document.body()
            adapter2.onBodyChanged?.invoke(adapter2.source)
        }
    }

    override fun afterTextChanged(s: Editable?) {
        val adapter4 = target
        // Set in beforeTextChanged and cleared here, so changing is true only while an
        // edit is in progress.
        adapter4.changing = false
        if (!adapter4.applying) {
            adapter4.decorate()
            adapter4.onFormatChanged?.invoke()
        }
    }
}
