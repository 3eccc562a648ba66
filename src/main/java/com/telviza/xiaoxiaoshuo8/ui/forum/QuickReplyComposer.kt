/*
 * Holds the quick reply input's local flags and turns them into the actions row's expanded state
 * and the send button's enabled state. Listeners write inputFocused, busyLocked, loggedInNow,
 * lastComposed and lastState, then call a refresh method. The refresh methods only read these
 * fields, so a field changed without a later refresh leaves the views stale.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorBody
import com.telviza.xiaoxiaoshuo8.databinding.ActivityThreadBinding
import com.telviza.xiaoxiaoshuo8.ui.base.isPostBodyBlank
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorAttachment
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader

    /**
     * 输入区逻辑：持有本地状态，供输入区监听器读写。
     */
    internal class QuickReplyComposer(
        val b: ActivityThreadBinding,
        val imageLoader: ImageLoader,
        val actions: QuickComposerActions,
    ) {
        /**
         * Attachment cards report removals and retries through method references that forward to
         * the view model.
         */
        val cards = AttachmentRenderer(
            b.quickThumbs,
            imageLoader,
            actions::onRemoveAttachment,
            actions::onRetryUpload,
            actions::onRemoveUpload,
        )

        var lastComposed = ""
        var lastState = QuickReplyState()
        var busyLocked = false
        var loggedInNow = false
        var inputFocused = false

        fun refreshActionsRow() {
            // Example: unfocused and unlocked with body "hi" expands; unfocused, unlocked and
            // blank collapses.
            val shouldExpand = inputFocused || busyLocked || !isPostBodyBlank(lastComposed)
            b.quickActions.expanded = shouldExpand
        }

        /** User edits of the quick input go to the view model as the reply's message. */
        fun onBodyChanged(body: EditorBody) {
            actions.activity.quickViewModel.setMessage(body.content)
        }

        fun refreshSendEnabled() {
            // All five checks must pass, so a logged-in user with text but one upload not yet
            // Uploaded stays disabled because unresolvedUploads is true.
            b.quickSend.isEnabled =
                !busyLocked && !lastState.uploadingOrBusy && !lastState.unresolvedUploads && loggedInNow && !isPostBodyBlank(lastComposed)
        }
    }

    /** 输入区的外部动作经这里转发。 */
    internal class QuickComposerActions(val activity: ThreadActivity) {
        fun onRemoveAttachment(attachment: EditorAttachment) {
            activity.quickViewModel.removeAttachment(attachment)
        }

        fun onRetryUpload(id: String) {
            activity.quickViewModel.retryUpload(id)
        }

        fun onRemoveUpload(id: String) {
            activity.quickViewModel.removeUpload(id)
        }
    }
