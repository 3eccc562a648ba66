/*
 * Hosts the four main tabs under a bottom navigation bar, adding each tab's fragment once and
 * afterwards only showing or hiding it. Every tab change goes through the item listener into show;
 * select, called on a fresh start and from onNewIntent, only changes the checked item. A fresh
 * start may also ask for the notification permission, with a callback that refreshes the
 * book-update schedule handed to the result handler.
 */
package com.telviza.xiaoxiaoshuo8.ui

import android.content.Context
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.NotificationPermissionResult
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.forum.ForumFragment
import com.telviza.xiaoxiaoshuo8.ui.mall.MallFragment
import com.telviza.xiaoxiaoshuo8.ui.me.MeFragment
import com.telviza.xiaoxiaoshuo8.ui.shelf.ShelfFragment

/** 启动页：底部导航切换书架、书城、论坛、我的四个标签；标签间用 show/hide 切换，各自保留状态。 */
class MainActivity : AppCompatActivity() {

    private lateinit var bottomNav: BottomNavigationView

    private val afterNotificationPrompt: () -> Unit = { container().updateBookUpdateSchedule() }
    /**
     * registerForActivityResult has to run before the activity starts, so the launcher is created
     * as a property instead of on demand.
     */
    private val notificationPrompt = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        NotificationPermissionResult(this, afterNotificationPrompt),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        bottomNav = findViewById(R.id.bottom_nav)
        bottomNav.setOnItemSelectedListener { item ->
            TABS.firstOrNull { it.menuId == item.itemId }?.let(::show)
            true
        }
        // After recreation the fragment manager has restored the tabs and the selected item.
        if (savedInstanceState == null) {
            select(intent)
            askForNotifications()
        }
    }

    /** Android 13+: asks for the notification permission while message or shelf-update reminders are on. */
    private fun askForNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        val prefs = container().appPrefs
        if (prefs.messageNotify.value || prefs.bookUpdateNotify.value) {
            notificationPrompt.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With SINGLE_TOP the running instance receives the new intent here; setIntent makes later
        // getIntent calls see it too.
        setIntent(intent)
        select(intent)
    }

    private fun select(intent: Intent?) {
        // A missing or unknown tab extra falls back to the first tab, shelf.
        val tab = TABS.firstOrNull { it.name == intent?.getStringExtra(EXTRA_TAB) } ?: TABS.first()
        // Returns early only if the tab is checked and its fragment already exists; a checked item
        // whose fragment has not been added still goes through the assignment.
        if (bottomNav.selectedItemId == tab.menuId && supportFragmentManager.findFragmentByTag(tab.name) != null) return
        bottomNav.selectedItemId = tab.menuId
    }

    /** Shows [tab]'s fragment, creating it on first use, and hides the others. */
    private fun show(tab: Tab) {
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        // The chosen tab is added under its name as tag or shown; the others are hidden, and ones
        // already hidden are left out of the transaction.
        TABS.forEach { other ->
            val fragment = fm.findFragmentByTag(other.name)
            if (other == tab) {
                if (fragment == null) tx.add(R.id.tab_container, tab.create(), tab.name) else tx.show(fragment)
            } else if (fragment != null && !fragment.isHidden) {
                tx.hide(fragment)
            }
        }
        // commitNow applies the transaction before returning, so the next findFragmentByTag, as in
        // select, already sees an added fragment.
        tx.commitNow()
    }

    private class Tab(val name: String, val menuId: Int, val create: () -> Fragment)

    companion object {
        /**
         * Carries a tab name matched against Tab.name; intent() also sets CLEAR_TOP with
         * SINGLE_TOP so an existing instance is reused and gets the request through onNewIntent.
         */
        private const val EXTRA_TAB = "tab"

        private val TABS = listOf(
            Tab("shelf", R.id.nav_shelf) { ShelfFragment() },
            Tab("mall", R.id.nav_mall) { MallFragment() },
            Tab("forum", R.id.nav_forum) { ForumFragment() },
            Tab("me", R.id.nav_me) { MeFragment() },
        )

        /** Opens the main screen on [tab]: "shelf", "mall", "forum" or "me". */
        fun intent(context: Context, tab: String): Intent =
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_TAB, tab)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
}
