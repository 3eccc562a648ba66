/*
 * Restores the scroll position after a style change. It scrolls the activity's scrollView back to
 * the ratio recorded before the change, but not when isCurrentScroll rejects the captured version
 * or a search hit is pending. It sets restoringScroll around this scroll, then posts
 * ScrollRestoreDone so the flag is cleared on a later frame.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import android.view.View

import kotlin.math.roundToInt

/** 样式变更后、下一次绘制前，按变更前的滚动比例恢复滚动位置（[ReaderActivity.applySettings]） */
class ApplySettingsPreDrawRunnable(
    view: View,
    private val activity: ReaderActivity,
    private val versionBeforeStyle: Long,
    private val ratioBeforeStyle: Float
) : Runnable {
    override fun run() {
        val activity = this@ApplySettingsPreDrawRunnable.activity
        val version = versionBeforeStyle
        if (!activity.isCurrentScroll(version)) return

        // 有待处理的搜索命中时不按比例恢复
        if (activity.viewModel.pendingSearchHit != null) return

        val recycler = activity.binding.scrollView
        val maxScroll = recycler.computeVerticalScrollRange() - recycler.computeVerticalScrollExtent()
        if (maxScroll <= 0) return
        // The target is the ratio times the full scroll range, clamped to maxScroll. For example,
        // ratio 0.9, range 2000 and extent 800 give 1800, which is clamped to 1200.
        val target =
            (ratioBeforeStyle.coerceIn(0f, 1f) * recycler.computeVerticalScrollRange()).roundToInt()
                .coerceIn(0, maxScroll)
        val delta = target - recycler.computeVerticalScrollOffset()
        if (delta == 0) return
        activity.restoringScroll = true
        recycler.scrollBy(0, delta)
        // 下一帧再撤除 restoringScroll 标记
        recycler.post(ScrollRestoreDone(activity, version))
    }
}
