/*
 * Shows one board's threads, named by the "fid" extra, wiring a toolbar, a swipe-refresh list and
 * a state view to ThreadListViewModel. Each state from the view model updates the spinner, the
 * state view and the adapter. Sticky threads are filtered out unless the sticky preference is on.
 * Scrolling to the end asks for the next page. A new thread goes through ForumLoginGate, and the
 * login callback runs the gate's pending action only after a successful login.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ActivityForumListBinding
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.onLoadMore
import com.telviza.xiaoxiaoshuo8.ui.base.toText
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.base.visible

/** 版块帖子列表（extras "fid"、"name"）；下拉刷新，滚到底加载下一页，点帖子进入帖子页；可搜索本版、发新帖。 */
class ThreadListActivity : AppCompatActivity() {

    /**
     * A missing extra gives an empty string. The view model factory reads this value, so the view
     * model is built for that board.
     */
    private val fid by lazy { intent.getStringExtra("fid").orEmpty() }

    private val viewModel by viewModels<ThreadListViewModel> {
        viewModelFactory { initializer { ThreadListViewModel(container().forumRepository, fid) } }
    }

    private lateinit var binding: ActivityForumListBinding

    /** A thread posted from the editor shows once the list reloads. */
    private val editorLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) viewModel.refresh()
    }
    /**
     * The pending action is cleared before it runs, so a later login result cannot run it a second
     * time.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A cancelled login drops the waiting action.
        val pending = loginGate.pending
        loginGate.pending = null
        if (it.resultCode == RESULT_OK) pending?.invoke()
    }
    /**
     * The gate takes loginLauncher, so it is declared after it. The launcher's callback reads
     * loginGate only when a result arrives, by which time the gate exists.
     */
    private val loginGate: ForumLoginGate = ForumLoginGate(this, { container().forumRepository.isLoggedIn() }, loginLauncher)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityForumListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.title = intent.getStringExtra("name").orEmpty()
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.inflateMenu(R.menu.thread_list)
        binding.toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_search -> startActivity(ForumListActivity.intent(this, ForumListMode.Search, fid))
                R.id.action_new_thread -> loginGate.run {
                    editorLauncher.launch(Intent(this, PostEditorActivity::class.java).putExtra("editor_mode", "thread").putExtra("fid", fid))
                }
                else -> return@setOnMenuItemClickListener false
            }
            // Returning true marks the item as handled. Unknown ids return false above.
            true
        }
        binding.modeTabs.visible(false)
        val adapter = ThreadAdapter { startActivity(ThreadActivity.intent(this, it.tid, it.subject)) }
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter
        binding.swipe.setOnRefreshListener { viewModel.refresh() }
        binding.state.onRetry = { viewModel.refresh() }
        // More pages load only while page is below totalPages. For example, page 3 of 3 stops, and
        // no content stops too.
        binding.recycler.onLoadMore({ viewModel.state.value.contentOrNull.let { it != null && it.page < it.totalPages } }) {
            val paged = viewModel.state.value.contentOrNull ?: return@onLoadMore
            viewModel.load(paged.page + 1, keepContent = false)
        }
        val showSticky = container().appPrefs.showStickyThreads
        collect(showSticky) { adapter.setShowSticky(it) }
        collect(viewModel.state) { state ->
            binding.swipe.isRefreshing = (state as? UiState.Content)?.refreshing == true
            binding.state.render(state, binding.recycler)
            state.contentOrNull?.let {
                // sourceItems keeps the whole page, while the shown list drops sticky threads when
                // the preference is off.
                adapter.sourceItems = it.items
                adapter.submitList(it.items.filter { thread -> showSticky.value || !thread.isSticky })
            }
        }
        collect(viewModel.error) { toast(it.toText(this)) }
    }
}
