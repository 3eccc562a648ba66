/*
 * Routes clicks on the quick reply area's buttons by a fixed kind code, with each listener
 * instance handling one kind. Kinds 0 and 1 pass a picker action as a block to the activity's
 * requireQuickLogin, 4 clears the quote, 5 starts login, and any other value cancels an upload.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import kotlinx.coroutines.flow.update

    @SuppressLint("RestrictedApi")
    internal class QuickReplyClickListener(private val composer: QuickReplyComposer, private val kind: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (kind) {
                0 -> {
                    val composer = composer
                    composer.actions.activity.requireQuickLogin {
                        composer.actions.activity.quickViewModel.openImagePicker(composer.actions.activity.quickImagePicker)
                    }
                }

                1 -> {
                    val composer = composer
                    composer.actions.activity.requireQuickLogin {
                        composer.actions.activity.quickViewModel.uploadAttachments(
                            composer.actions.activity.quickAttachmentPicker,
                        )
                    }
                }

                4 -> {
                    val composer = composer
                    // Reads and writes the view model's backing _state directly instead of going
                    // through a view model method.
                    val state = composer.actions.activity.quickViewModel._state
                    // 忙碌时不允许移除引用
                    if (!state.value.busy) {
                        // update reapplies the copy until its compare-and-set succeeds, so a
                        // concurrent state change is not overwritten.
                        state.update {
                            it.copy(quoted = null)
                        }
                    }
                }

                5 -> {
                    // Nothing happens when already logged in; otherwise a toast is shown before
                    // the login screen launches.
                    if (!composer.loggedInNow) {
                        val activity = composer.actions.activity
                        toast(activity, R.string.login_required)
                        activity.loginLauncher.launch(Intent(activity, ForumLoginActivity::class.java))
                    }
                }

                else -> {
                    val activity = composer.actions.activity
                    val viewModel = activity.quickViewModel
                    // Cancels only while uploading is set; a null uploadJob is skipped by the safe
                    // call.
                    if (viewModel._state.value.uploading) {
                        val job = viewModel.uploadJob
                        job?.cancel()
                    }
                }
            }
        }
    }
