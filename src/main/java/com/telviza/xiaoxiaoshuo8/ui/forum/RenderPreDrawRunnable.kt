/*
 * Restores a scroll position after content is laid out again, for either the post editor (target
 * 0) or the thread screen (any other target). oldTop holds an Int for the editor and a
 * ThreadActivity.ListAnchor for the thread, and each branch casts it. A serial captured when the
 * restore was queued must still match the activity's current serial, so an older pending restore
 * does nothing once a newer one has been queued.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.view.View

import androidx.appcompat.app.AppCompatActivity

class RenderPreDrawRunnable(
    host: View,
    private val restoreSerial: Long,
    private val activity: AppCompatActivity,
    private val oldTop: Any?,
    private val target: Int,
) : Runnable {
    override fun run() {
        when (target) {
            0 -> restoreEditorScroll(activity, restoreSerial, oldTop)
            else -> restoreThreadAnchor(activity, restoreSerial, oldTop)
        }
    }

    private fun restoreEditorScroll(activity: AppCompatActivity, restoreSerial: Long, oldTop: Any?) {
        activity as PostEditorActivity
        if (restoreSerial != activity.attachmentRestoreSerial) return
        // E.g. message top 640 with oldTop 600 scrolls to 40; a top of 580 gives -20, clamped to
        // 0.
        val offset = activity.binding.message.top - (oldTop as Int)
        activity.binding.editorScroll.scrollTo(
            0,
            offset.coerceAtLeast(0),
        )
    }

    private fun restoreThreadAnchor(activity: AppCompatActivity, restoreSerial: Long, oldTop: Any?) {
        activity as ThreadActivity
        // A stale serial leaves the list where it is.
        if (restoreSerial != activity.quickAttachmentRestoreSerial) return
        activity.restoreListAnchor(oldTop as ThreadActivity.ListAnchor)
    }
}
