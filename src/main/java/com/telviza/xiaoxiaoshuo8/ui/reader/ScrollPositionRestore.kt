/*
 * Applies a new reading position in scroll mode, once per position version. It either restores a
 * saved scroll fraction or jumps to a pending search hit. The handled version is recorded in
 * lastScrollPositionVersion, so later calls for the same version do nothing. The actual scrolling
 * is handed to ScrollRestoreMeasure (posted) or to ScrollToHitRunnable (run before the next draw).
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import androidx.core.view.OneShotPreDrawListener
import androidx.recyclerview.widget.LinearLayoutManager

class ScrollPositionRestore(
    private val ui: ReaderUi,
    private val activity: ReaderActivity,
    private val ratio: Float,
) : Function0<Unit> {
    override fun invoke() {
        val positionVersion = ui.positionVersion
        // The call proceeds only for a version not yet handled and for which isCurrentScroll
        // holds.
        if (positionVersion != activity.lastScrollPositionVersion && activity.isCurrentScroll(positionVersion)) {
            val v = ui.positionVersion
            activity.lastScrollPositionVersion = v
            activity.restoringScroll = false

            val pendingSearchHit = activity.viewModel.pendingSearchHit

            // Without a pending search hit, restore the saved scroll fraction; otherwise jump to the hit.
            if (pendingSearchHit == null) {
                activity.binding.scrollView.post(ScrollRestoreMeasure(activity, v, ratio))
            } else {
                // A non-blank chapter title takes adapter position 0 and shifts paragraphs by one;
                // for example, paragraph 5 becomes position 6.
                val titleOffset = if (ui.chapterTitle.isBlank()) 0 else 1
                val scrollView = activity.binding.scrollView
                val index = pendingSearchHit.paragraphIndex + titleOffset
                val layoutManager = scrollView.layoutManager as LinearLayoutManager
                // restoringScroll marks the scroll as programmatic; scrollToPositionWithOffset
                // brings the item to the top, and the one-shot pre-draw listener then finishes the
                // jump after layout.
                activity.restoringScroll = true
                layoutManager.scrollToPositionWithOffset(index, 0)
                OneShotPreDrawListener.add(
                    scrollView,
                    ScrollToHitRunnable(
                        activity,
                        ui.positionVersion,
                        scrollView,
                        index,
                        pendingSearchHit,
                    ),
                )
            }
        }
    }
}
