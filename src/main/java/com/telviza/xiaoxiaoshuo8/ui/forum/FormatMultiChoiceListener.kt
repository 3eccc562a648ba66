/*
 * Records which formatting options the user ticks in a multi-choice dialog, writing each click
 * into a shared map keyed by format.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.DialogInterface

import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichDocument

import java.util.LinkedHashMap

class FormatMultiChoiceListener(
    private val map: LinkedHashMap<RichDocument.Format, Boolean>,
    private val options: List<Pair<String, Int>>,
) : DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int, checked: Boolean) {
        // `which` indexes `options` in dialog order; unticking stores false rather than removing
        // the entry, so the map keeps every toggled format.
        map[RichDocument.Format(options[which].first, "")] = checked
    }
}
