/*
 * Runnable posted at the end of an asynchronous step. With classId 0 it ends a scroll restore on
 * ReaderActivity when isCurrentScroll(version) holds. Any other classId stores the version as the
 * ParagraphAdapter's committed revision and fires its onCommitted listener.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

internal class VersionCommitRunnable(
    private val owner: Any,
    private val version: Long,
    private val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                val reader = owner as ReaderActivity
                if (reader.isCurrentScroll(version)) {
                    reader.restoringScroll = false
                }
            }
            else -> {
                val adapter = owner as ParagraphAdapter
                adapter.committedRevision = version
                val listener = adapter.onCommitted
                // The listener is cleared before it is invoked, so it fires once, and a new
                // listener set during the call is kept.
                adapter.onCommitted = null
                if (listener != null) {
                    listener.invoke()
                }
            }
        }
    }
}
