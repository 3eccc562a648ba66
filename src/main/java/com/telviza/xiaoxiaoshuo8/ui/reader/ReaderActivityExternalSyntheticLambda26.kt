package com.telviza.xiaoxiaoshuo8.ui.reader

internal class ReaderActivityExternalSyntheticLambda26(
    private val activity: Any,
    private val version: Long,
    private val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                val activity2 = activity as ReaderActivity
                // Only the matching version clears the flag, so a newer restore keeps it set.
                if (activity2.isCurrentScroll(version)) {
                    activity2.restoringScroll = false
                }
            }
            else -> {
                val adapter = activity as ParagraphAdapter
                adapter.committedRevision = version
                val listener = adapter.onCommitted
                // Cleared before invoking, so the listener runs once even if it registers another.
                adapter.onCommitted = null
                if (listener != null) {
                    listener.invoke()
                }
            }
        }
    }
}
