/*
 * Runs an action at once when isLoggedIn is true. Otherwise it stores the action in pending and
 * opens ForumLoginActivity through launcher. This class never calls or clears pending itself.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity

class ForumLoginGate(
    private val activity: AppCompatActivity,
    private val isLoggedIn: () -> Boolean,
    private val launcher: ActivityResultLauncher<Intent>,
) {
    var pending: (() -> Unit)? = null

    fun run(action: () -> Unit) {
        if (isLoggedIn()) action() else {
            pending = action
            launcher.launch(
                Intent(activity, ForumLoginActivity::class.java),
            )
        }
    }
}
