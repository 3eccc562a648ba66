package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.DialogInterface

internal class ThreadActivityLambda34(private val argOuter: ThreadActivity, private val argIndex: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = when (argIndex) {
        0 -> {
            val viewModel = argOuter.viewModel
            val jumpState = viewModel._commentState.value
            // Only a comment left Uncertain is resubmitted. Its phase goes back to Idle before the
            // submit.
            if (jumpState.phase == CommentPhase.Uncertain) {
                viewModel.setCommentState(jumpState.copy(phase = CommentPhase.Idle))
                viewModel.submitComment()
            }
            Unit
        }

        else -> {
            val viewModel = argOuter.quickViewModel
            // The user chose to retry, so the unknown flag is cleared before sending again.
            viewModel._resultUnknown.value = false
            viewModel.submitConfirmed()
        }
    }
}
