package com.telviza.xiaoxiaoshuo8.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.telviza.xiaoxiaoshuo8.R

/** 启动页：底部导航切换书架、书城、论坛、我的四个标签；标签间用 show/hide 切换，各自保留状态。 */
class MainActivity : AppCompatActivity() {

    private lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        bottomNav = findViewById(R.id.bottom_nav)
        bottomNav.setOnItemSelectedListener { item ->
            TABS.firstOrNull { it.menuId == item.itemId }?.let(::show)
            true
        }
        // After recreation the fragment manager has restored the tabs and the selected item.
        if (savedInstanceState == null) select(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        select(intent)
    }

    private fun select(intent: Intent?) {
        val tab = TABS.firstOrNull { it.name == intent?.getStringExtra(EXTRA_TAB) } ?: TABS.first()
        if (bottomNav.selectedItemId == tab.menuId && supportFragmentManager.findFragmentByTag(tab.name) != null) return
        bottomNav.selectedItemId = tab.menuId
    }

    /** Shows [tab]'s fragment, creating it on first use, and hides the others. */
    private fun show(tab: Tab) {
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        TABS.forEach { other ->
            val fragment = fm.findFragmentByTag(other.name)
            if (other == tab) {
                if (fragment == null) tx.add(R.id.tab_container, tab.create(), tab.name) else tx.show(fragment)
            } else if (fragment != null && !fragment.isHidden) {
                tx.hide(fragment)
            }
        }
        tx.commitNow()
    }

    private class Tab(val name: String, val menuId: Int, val create: () -> Fragment)

    /** Stands in for a tab whose screen is not in the build yet; shows the tab's name. */
    class PlaceholderFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            TextView(inflater.context).apply {
                gravity = Gravity.CENTER
                setText(requireArguments().getInt(EXTRA_TAB))
            }

        companion object {
            fun of(title: Int) = PlaceholderFragment().apply { arguments = Bundle().apply { putInt(EXTRA_TAB, title) } }
        }
    }

    companion object {
        private const val EXTRA_TAB = "tab"

        private val TABS = listOf(
            Tab("shelf", R.id.nav_shelf) { PlaceholderFragment.of(R.string.tab_shelf) },
            Tab("mall", R.id.nav_mall) { PlaceholderFragment.of(R.string.tab_mall) },
            Tab("forum", R.id.nav_forum) { PlaceholderFragment.of(R.string.tab_forum) },
            Tab("me", R.id.nav_me) { PlaceholderFragment.of(R.string.tab_me) },
        )

        /** Opens the main screen on [tab]: "shelf", "mall", "forum" or "me". */
        fun intent(context: Context, tab: String): Intent =
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_TAB, tab)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
}
