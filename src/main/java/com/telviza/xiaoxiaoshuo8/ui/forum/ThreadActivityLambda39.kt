package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.recyclerview.widget.RecyclerView

/**
 * Applies a newly displayed page revision to the list, or keeps the position for the same revision.
 */
internal class ThreadActivityLambda39(
    private val argRevision: Long,
    private val privateOuter: ThreadActivity,
    private val argIsComment: Boolean,
    private val argRestoreAnchor: Boolean,
    private val argScrollPid: String?,
    private val argPreDrawFlag: Boolean,
) : Function0<Unit> {
    override fun invoke() {
        // A new revision drops every pending scroll target. The list is then positioned on the
        // next pre-draw, after the new items are laid out.
        if (argRevision != privateOuter.displayedRevision) {
            privateOuter.displayedRevision = argRevision
            privateOuter.pendingAppendScrollPid = null
            // An edit anchor survives only a comment revision.
            if (!argIsComment) privateOuter.pendingEditAnchor = null
            privateOuter.viewModel.scrollPid = null
            privateOuter.viewModel.scrollIsComment = false
            privateOuter.viewModel.scrollPreservePosition = false
            privateOuter.scrollAfterLayout(argScrollPid, argPreDrawFlag, argIsComment)
        } else {
            // For the same revision the anchor is reapplied only while the list is idle, so a
            // scroll in progress is not interrupted.
            if (argRestoreAnchor && privateOuter.binding.recycler.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                privateOuter.restoreListAnchor(privateOuter.captureListAnchor())
            }
            privateOuter.consumeAppendScroll()
        }
    }
}
