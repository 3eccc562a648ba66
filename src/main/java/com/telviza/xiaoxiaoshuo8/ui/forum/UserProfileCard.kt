/*
 * Fetches a user's profile and fills the profile card dialog, hiding rows that have no data.
 * loadUserProfile does the fetch and only calls render if the dialog and activity are still alive
 * by the time the profile arrives.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.telviza.xiaoxiaoshuo8.databinding.DialogUserProfileCardBinding
import com.telviza.xiaoxiaoshuo8.model.ForumUserProfile
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.ForumRepository

internal suspend fun loadUserProfile(
    repo: ForumRepository,
    uid: String,
    dialog: AlertDialog,
    activity: AppCompatActivity,
    container: DialogUserProfileCardBinding,
) {
    val profile = repo.userProfile(uid)
    // Checks run after the suspend call returns, since the dialog may have been dismissed or the
    // activity finished while the request was in flight.
    if (profile != null && dialog.isShowing && !activity.isDestroyed && !activity.isFinishing) {
        container.render(profile)
    }
}

/** 资料卡：用户组、等级、主题/回帖/积分与升级进度；没有的项隐藏。 */
internal fun DialogUserProfileCardBinding.render(profile: ForumUserProfile) {
    // A blank username leaves whatever text the view already has.
    if (profile.username.isNotBlank()) profileUsername.text = profile.username
    profileGroup.text = profile.groupName
    profileGroup.visible(profile.groupName.isNotBlank())
    profileLevel.text = profile.levelText
    profileLevel.visible(profile.levelText.isNotBlank())
    profileTitleRow.visible(profile.groupName.isNotBlank() || profile.levelText.isNotBlank())
    profileThreadsValue.text = profile.threads?.toString() ?: "-"
    profilePostsValue.text = profile.posts?.toString() ?: "-"
    profileCreditsValue.text = profile.credits?.toString() ?: "-"
    val progress = profile.creditsProgress
    // A negative remaining count is treated as missing.
    val remaining = profile.nextLevelRemaining?.takeIf { it >= 0 }
    profileCreditsBlock.visible(progress != null || remaining != null)
    profileCreditsBar.visible(progress != null)
    // The fraction is scaled to 0..1000 and clamped: 0.4567 becomes 456, and 1.2 becomes 1200 and
    // is clamped to 1000.
    progress?.let { profileCreditsBar.progress = (it * 1000).toInt().coerceIn(0, 1000) }
    profileCreditsNote.visible(remaining != null)
    // When remaining is null the note text is set to an empty string and the view is hidden.
    profileCreditsNote.text = remaining?.let { root.context.getString(R.string.forum_profile_next_level, it) }.orEmpty()
}
