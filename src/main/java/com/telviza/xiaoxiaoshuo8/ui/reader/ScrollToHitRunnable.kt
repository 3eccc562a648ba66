/*
 * Scrolls the recycler so the line holding a search hit reaches the top, then reports the new
 * scroll ratio as reading progress. The task does nothing if the activity no longer treats its
 * version as current, and the scroll adjustment needs a bound, laid-out holder.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.data.local.PageTurnMode

class ScrollToHitRunnable(
    private val activity: ReaderActivity,
    private val version: Long,
    private val recycler: RecyclerView,
    private val position: Int,
    private val hit: BookSearchHit,
) : Runnable {
    override fun run() {
        if (!activity.isCurrentScroll(version)) return
        val holder = recycler.findViewHolderForAdapterPosition(position) as? ParagraphAdapter.Holder
        if (holder != null) {
            val tv = holder.binding.paragraph
            tv.layout?.let { layout ->
                val lineTop = layout.getLineTop(
                    layout.getLineForOffset((hit.charOffset + 2).coerceIn(0, tv.length())),
                )
                // Item top minus the recycler's padding plus the text padding and line top is the
                // hit line's distance from the visible top.
                recycler.scrollBy(0, holder.itemView.top - recycler.paddingTop + tv.totalPaddingTop + lineTop)
            }
        }
        // A floor of 1 keeps the ratio finite when nothing is scrollable.
        val range = recycler.computeVerticalScrollRange().coerceAtLeast(1)
        val ratio = recycler.computeVerticalScrollOffset().toFloat() / range
        val viewModel = activity.viewModel
        // 仅在位置版本未变且仍为滚动模式时记录进度
        if (version == viewModel.positionVersion && viewModel.mode == PageTurnMode.Scroll) {
            viewModel.pendingSearchHit = null
            viewModel.onScrollRatio(ratio)
        }
        activity.restoringScroll = false
    }
}
