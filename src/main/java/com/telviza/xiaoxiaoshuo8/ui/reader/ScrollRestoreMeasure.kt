/*
 * First step of a fraction restore. It measures the list's scroll range and extent, and when the
 * content is taller than the view it marks the restore, resets the list to position 0, and posts
 * ScrollRestoreApply with those measurements and the ratio.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

class ScrollRestoreMeasure(
    private val activity: ReaderActivity,
    private val scrollVersion: Long,
    private val ratio: Float,
) : Runnable {
    override fun run() {
        if (!activity.isCurrentScroll(scrollVersion)) {
            return
        }
        val view = activity.binding.scrollView
        val range = view.computeVerticalScrollRange()
        val extent = view.computeVerticalScrollExtent()
        val max = range - extent
        // Content that fits on screen has nothing to scroll, so the restore stops here and
        // restoringScroll is left unchanged.
        if (max <= 0) {
            return
        }
        activity.restoringScroll = true
        view.scrollToPosition(0)
        view.post(
            ScrollRestoreApply(
                activity,
                scrollVersion,
                view,
                ratio,
                range,
                extent,
            ),
        )
    }
}
