/*
 * Scrolls the editor to the bottom of its group; a nonzero target scrolls only while the message
 * field has focus.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

class EditorScrollRunnable(
    private val activity: PostEditorActivity,
    private val target: Int,
) : Runnable {
    override fun run() {
        if (target != 0 && !activity.binding.message.hasFocus()) return
        val bottom = activity.binding.editorGroup.bottom
        activity.binding.editorScroll.scrollTo(0, bottom)
    }
}
