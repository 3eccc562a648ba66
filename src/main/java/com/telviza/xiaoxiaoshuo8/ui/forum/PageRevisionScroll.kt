/*
 * Runs after a page is shown and compares its revision with the one the activity last displayed.
 * For a new revision, it records the revision and clears pending scroll requests in both the
 * activity and the view model. It then scrolls after layout to scrollPid. For the same revision,
 * it keeps the reader's place and consumes any pending append scroll.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.recyclerview.widget.RecyclerView

/**
 * Applies a newly displayed page revision to the list, or keeps the position for the same revision.
 */
internal class PageRevisionScroll(
    private val revision: Long,
    private val activity: ThreadActivity,
    private val isComment: Boolean,
    private val restoreAnchor: Boolean,
    private val scrollPid: String?,
    private val preDrawFlag: Boolean,
) : Function0<Unit> {
    override fun invoke() {
        if (revision != activity.displayedRevision) {
            activity.displayedRevision = revision
            activity.pendingAppendScrollPid = null
            // For comment pages, pendingEditAnchor is kept rather than cleared.
            if (!isComment) activity.pendingEditAnchor = null
            activity.viewModel.scrollPid = null
            activity.viewModel.scrollIsComment = false
            activity.viewModel.scrollPreservePosition = false
            activity.scrollAfterLayout(scrollPid, preDrawFlag, isComment)
        } else {
            // The anchor is restored only while the list is idle, so a list being dragged or
            // settling is not moved.
            if (restoreAnchor && activity.binding.recycler.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                activity.restoreListAnchor(activity.captureListAnchor())
            }
            activity.consumeAppendScroll()
        }
    }
}
