/*
 * Posted after a restoring scroll, it clears restoringScroll on a later frame, but only if
 * isCurrentScroll still accepts the captured version.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

/** 滚动恢复结束：滚动版本未变时撤除 [ReaderActivity.restoringScroll] 标记 */
class ScrollRestoreDone(
    private val activity: ReaderActivity,
    private val versionBeforeStyle: Long
) : Runnable {
    override fun run() {
        val version = versionBeforeStyle
        val activity = this@ScrollRestoreDone.activity
        if (activity.isCurrentScroll(version)) activity.restoringScroll = false
    }
}
