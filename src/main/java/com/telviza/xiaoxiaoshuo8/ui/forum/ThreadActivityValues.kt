/*
 * Maps each classId to one argument-less value or action of the thread screen: intent extras,
 * view-model factories, the login gate, page stepping and quick reply actions. The result is
 * returned as Any, and callers cast it to the type they need. Index 6 builds the login gate and
 * gives it a second instance at index 7 as its logged-in check.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Argument-less callbacks of [ThreadActivity], picked by [classId].
 */
internal class ThreadActivityValues(private val activity: ThreadActivity, private val classId: Int) : Function0<Any> {
    override fun invoke(): Any = when (classId) {
        0 -> activity.container().appPrefs.avatarShape.value
        1 -> {
            val paged = activity.viewModel.state.value.contentOrNull
            // Example: from page 3, index 1 goes to page 2 and index 8 goes to page 4. With no
            // content loaded, nothing happens.
            if (paged != null) activity.viewModel.goToPage(paged.page - 1)
            Unit
        }

        // A missing extra gives an empty string, not null.
        2 -> activity.intent.getStringExtra("tid").orEmpty()
        3 -> activity.intent.getStringExtra("pid").orEmpty()
        4 -> ThreadViewModelFactory(activity.container(), activity.tid, activity.jumpPid)
        5 -> viewModelFactory { initializer { QuickReplyViewModel(activity.container().forumRepository, activity.applicationContext, activity.tid) } }
        6 -> {
            @Suppress("UNCHECKED_CAST")
            val isLoggedIn = ThreadActivityValues(activity, 7) as () -> Boolean
            ForumLoginGate(activity, isLoggedIn, activity.loginLauncher)
        }

        7 -> activity.container().forumRepository.isLoggedIn()
        8 -> {
            val paged = activity.viewModel.state.value.contentOrNull
            if (paged != null) activity.viewModel.goToPage(paged.page + 1)
            Unit
        }

        9 -> activity.askNavigation(false)
        10 -> activity.viewModel.refresh()
        11 -> activity.container().forumRepository.account.value.uid
        12 -> {
            // The outcome of an earlier send is unknown: ask before sending again.
            if (activity.quickViewModel.resultUnknown.value) {
                // The confirm button uses RetrySubmitClickListener with 1, which is its quick
                // reply branch; the negative button only closes the dialog.
                MaterialAlertDialogBuilder(activity)
                    .setMessage(R.string.editor_unknown)
                    .setNegativeButton(R.string.editor_continue, null)
                    .setPositiveButton(R.string.editor_confirm_retry, RetrySubmitClickListener(activity, 1))
                    .show()
            } else {
                val quickViewModel = activity.quickViewModel
                // The flag is checked again, so submitConfirmed runs only while it is false.
                if (!quickViewModel._resultUnknown.value) quickViewModel.submitConfirmed()
            }
            Unit
        }

        13 -> activity.quickViewModel.openImagePicker(activity.quickImagePicker)
        14 -> activity.quickViewModel.uploadAttachments(activity.quickAttachmentPicker)
        else -> activity.openReplyEditor(false, activity.binding.quickInput.hasFocus())
    }
}
