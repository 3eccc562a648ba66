/*
 * Handles a tap on the profile card's message button. The check is made again on each tap against
 * the current account: if messaging is not allowed the button is removed, a logged-in user gets
 * the message screen, and anyone else is sent to login.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Intent
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.telviza.xiaoxiaoshuo8.databinding.DialogUserProfileCardBinding
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.base.visible

internal class UserProfileCardClickListener(
    private val repo: ForumRepository,
    private val targetUid: String,
    private val container: DialogUserProfileCardBinding,
    private val activity: AppCompatActivity,
    private val targetName: String,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The account uid is read at tap time, so a login or account switch after the card opened
        // is taken into account.
        if (!canOfferProfileMessage(repo.account.value.uid, targetUid)) {
            // Messaging this user is not possible: hide the button and drop its listener.
            container.profilePm.visible(false)
            container.profilePm.setOnClickListener(null)
            return
        }
        if (repo.isLoggedIn()) {
            activity.startActivity(PmDetailActivity.intent(activity, targetUid, targetName))
        } else {
            // The toast comes before the login screen opens, so the user sees why they were
            // redirected.
            activity.toast(R.string.login_required)
            activity.startActivity(Intent(activity, ForumLoginActivity::class.java))
        }
    }
}
