/*
 * Shows one announcement. The view model loads it from the repository by the URL extra, the state
 * view draws each state, and retry asks for a refreshing load. Content fills the title, a meta
 * line and the HTML body.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.telviza.xiaoxiaoshuo8.databinding.ActivityForumAnnouncementBinding
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container

/** 论坛公告详情（extras "announcement_url"、"announcement_title"、"announcement_date"）。 */
class ForumAnnouncementActivity : AppCompatActivity() {

    /**
     * The factory reads the URL extra when the view model is first created; a missing extra
     * becomes an empty string.
     */
    private val viewModel by viewModels<ForumAnnouncementViewModel> {
        viewModelFactory {
            initializer { ForumAnnouncementViewModel(container().forumRepository, intent.getStringExtra("announcement_url").orEmpty()) }
        }
    }

    private lateinit var binding: ActivityForumAnnouncementBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityForumAnnouncementBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.title = intent.getStringExtra("announcement_title").orEmpty()
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.state.onRetry = { viewModel.load(refresh = true) }
        collect(viewModel.state) { state ->
            binding.state.render(state, binding.content)
            val detail = state.contentOrNull ?: return@collect
            binding.title.text = detail.title
            // Blank parts are dropped, so the line is "author · date", one part alone, or empty;
            // the intent's date is used when the loaded date is blank.
            binding.meta.text = listOf(detail.author, detail.date.ifBlank { intent.getStringExtra("announcement_date").orEmpty() })
                .filter { it.isNotBlank() }.joinToString(" · ")
            binding.body.text = HtmlCompat.fromHtml(detail.messageHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
    }
}
