/*
 * Hosts the author screen drawn edge to edge. It inflates the binding and gives the root view a
 * back callback that finishes the activity. It keeps the root's snowCount across recreation
 * through the saved-state bundle. The root's hostActive flag is true only between onResume and
 * onPause.
 */
package com.telviza.xiaoxiaoshuo8.ui.me

import android.content.res.Configuration
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ActivityAuthorBinding

class AuthorActivity : AppCompatActivity() {

    lateinit var binding: ActivityAuthorBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, so applySystemBarIcons picks icon colours to suit
        // the day or night theme.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityAuthorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySystemBarIcons(binding.root)
        binding.root.onNavigateBack = { finish() }
        val about = binding.root
        // A fresh start reads 0. A restored count above 0 also puts the reply text back before
        // updateMotion runs, so a recreated screen shows the reply again.
        val snowCount = savedInstanceState?.getInt("author.snowCount") ?: 0
        about.snowCount = snowCount
        if (snowCount > 0) {
            about.binding.snowReply.setText(R.string.author_reply)
        }
        about.updateMotion()
    }

    override fun onResume() {
        super.onResume()
        binding.root.hostActive = true
    }

    override fun onPause() {
        binding.root.hostActive = false
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("author.snowCount", binding.root.snowCount)
        super.onSaveInstanceState(outState)
    }

    private fun applySystemBarIcons(root: View) {
        val night = resources.configuration.uiMode and
            // A light bar appearance means dark icons, so day mode gets dark icons and night mode
            // gets light ones.
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        WindowCompat.getInsetsController(window, root).apply {
            isAppearanceLightStatusBars = !night
            isAppearanceLightNavigationBars = !night
        }
    }
}
