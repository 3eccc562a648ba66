/*
 * Resubmits after the user confirms a retry dialog: classId 0 works on the thread view model's
 * comment state, and any other value works on the quick reply view model.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.DialogInterface

internal class RetrySubmitClickListener(private val activity: ThreadActivity, private val classId: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = when (classId) {
        0 -> {
            val viewModel = activity.viewModel
            val jumpState = viewModel._commentState.value
            // Only a comment left Uncertain is resubmitted. Its phase goes back to Idle before the
            // submit.
            if (jumpState.phase == CommentPhase.Uncertain) {
                viewModel.setCommentState(jumpState.copy(phase = CommentPhase.Idle))
                viewModel.submitComment()
            }
            // Unit gives this branch the same type as the else branch, which returns from
            // submitConfirmed.
            Unit
        }

        else -> {
            val viewModel = activity.quickViewModel
            // Clearing the flag first means that, if callback 12 in ThreadActivityValues reads
            // this same flag, a later send goes straight through instead of asking again.
            viewModel._resultUnknown.value = false
            viewModel.submitConfirmed()
        }
    }
}
