/*
 * Second step of a fraction restore. Once the list is back at the top, it scrolls down by the
 * fraction of the full scroll range, capped at the reachable maximum. It then posts a
 * VersionCommitRunnable that clears restoringScroll.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class ScrollRestoreApply(
    private val activity: ReaderActivity,
    private val positionVersion: Long,
    private val view: RecyclerView,
    private val fraction: Float,
    private val range: Int,
    private val extent: Int,
) : Runnable {
    override fun run() {
        if (!activity.isCurrentScroll(positionVersion)) {
            return
        }
        val v = fraction.coerceIn(0.0f, 1.0f)
        val maxScroll = range - extent
        val r = maxScroll.coerceAtLeast(0)
        view.scrollBy(
            0,
            v.times(range)
                .roundToInt()
                .coerceIn(0, r),
        )
        view.post(
            VersionCommitRunnable(
                activity,
                positionVersion,
                0,
            ),
        )
    }
}
