/*
 * Shows one forum list (personal threads or replies, favorites, or search results), backed by a
 * ForumListViewModel built from the intent's mode and optional forum id. onCreate first sends the
 * notice and private-message modes, and any intent carrying the message-center flag, on to
 * MessageCenterActivity and finishes. Otherwise it wires the tabs, the recycler, swipe refresh
 * and, in search mode, the search bar, then collects the view model's mode, state, cooldown and
 * error flows. Every state change passes through renderState, whose search branch returns before
 * the general path. Row taps resolve through rowIntent, and removing a favorite needs a
 * confirmation first.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.databinding.ActivityForumListBinding
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.onLoadMore
import com.telviza.xiaoxiaoshuo8.ui.base.toText
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout

/** 论坛个人列表：我的主题 / 我的回复，收藏列表和搜索页也复用这个页面。 */
class ForumListActivity : AppCompatActivity() {
    /**
     * The extra is parsed by enum name. A missing, empty or unknown name makes valueOf throw, and
     * runCatching turns that into MyThreads; for example, no extra gives "" and so MyThreads.
     */
    val initialMode by lazy { runCatching { ForumListMode.valueOf(intent.getStringExtra(EXTRA_MODE).orEmpty()) }.getOrDefault(ForumListMode.MyThreads) }

    /**
     * A blank or absent fid becomes null, which selects the unscoped discovery texts in search
     * mode and is passed to the view model factory.
     */
    val searchFid by lazy { intent.getStringExtra(EXTRA_FID).takeUnless { it.isNullOrBlank() } }

    /**
     * The factory reads initialMode and searchFid, so both lazy values resolve from the intent on
     * first use of viewModel.
     */
    val viewModel: ForumListViewModel by viewModels {
        ForumListViewModel.Factory(container(), initialMode, searchFid)
    }

    lateinit var binding: ActivityForumListBinding
    lateinit var adapter: ForumListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The redirect runs before the layout is inflated, and the return skips all setup, so
        // these modes never render in this activity.
        if (intent.getBooleanExtra(EXTRA_MESSAGE_CENTER, false) || initialMode == ForumListMode.Notices || initialMode == ForumListMode.PmList) {
            startActivity(notificationCenterIntent(this))
            finish()
            return
        }
        binding = ActivityForumListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // 个人帖子可在同页切主题/回复。
        if (initialMode == ForumListMode.MyThreads || initialMode == ForumListMode.MyReplies) {
            // Each tab's initial selection follows the view model's current mode, not initialMode,
            // so a mode kept in saved state keeps its tab.
            val currentMode = viewModel.mode.value
            binding.modeTabs.addTab(binding.modeTabs.newTab().setText(R.string.forum_my_threads), currentMode == ForumListMode.MyThreads)
            binding.modeTabs.addTab(binding.modeTabs.newTab().setText(R.string.forum_my_replies), currentMode == ForumListMode.MyReplies)
            // The listener is added after both tabs exist, so their initial selection does not
            // trigger a load.
            binding.modeTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Position 0 is the threads tab because it was added first.
                    val mode = if (tab.position == 0) ForumListMode.MyThreads else ForumListMode.MyReplies
                    // Only a real mode change writes the new mode, stores its name under
                    // "forum_list_mode" in saved state, and reloads.
                    if (mode != viewModel._mode.value) {
                        viewModel._mode.value = mode
                        viewModel.savedState.set("forum_list_mode", mode.name)
                        viewModel.load()
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) = Unit
                override fun onTabReselected(tab: TabLayout.Tab) = Unit
            })
        }
        val container = container()
        adapter = ForumListAdapter(
            imageLoader = container.imageLoader,
            avatarShape = { container.appPrefs.avatarShape.value },
            onClick = ::openRow,
            onRemoveFavorite = ::confirmUnfavorite,
        )
        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter
        if (initialMode == ForumListMode.MyThreads || initialMode == ForumListMode.MyReplies) binding.recycler.itemAnimator = null
        // Swipe refresh starts only when the recycler cannot scroll further up, so pulling down
        // mid-list scrolls instead of refreshing.
        binding.swipe.setOnChildScrollUpCallback { _, _ -> binding.recycler.canScrollVertically(-1) }
        binding.swipe.setOnRefreshListener { viewModel.load() }
        binding.state.onRetry = { viewModel.load() }
        // Load-more fires only while the state is Content, never during loading or after an error.
        binding.recycler.onLoadMore({ viewModel.state.value is UiState.Content }, viewModel::loadMore)
        if (initialMode == ForumListMode.Search) {
            binding.toolbar.visible(false)
            binding.divider.visible(false)
            binding.searchBar.root.visible(true)
            binding.searchBar.input.setHint(R.string.forum_search_hint)
            binding.searchBar.backButton.setOnClickListener { finish() }
            binding.searchBar.searchButton.setOnClickListener { submitSearch() }
            binding.discoveryTitle.setText(if (searchFid == null) R.string.forum_search_discovery_title else R.string.forum_search_discovery_scoped_title)
            binding.discoveryHint.setText(if (searchFid == null) R.string.forum_search_discovery_hint else R.string.forum_search_discovery_scoped_hint)
            // Only the IME search action is consumed. Other actions return false and keep their
            // default handling.
            binding.searchBar.input.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch()
                    true
                } else false
            }
            // The search button's enabled state depends on the input text, so each edit
            // re-renders. Clearing it cancels and resets the search.
            binding.searchBar.input.doAfterTextChanged { onSearchChanged(it) }
        }

        collect(viewModel.mode) { mode ->
            binding.toolbar.setTitle(
                when (mode) {
                    ForumListMode.MyThreads -> R.string.forum_my_threads
                    ForumListMode.MyReplies -> R.string.forum_my_replies
                    ForumListMode.Favorites -> R.string.forum_my_favorites
                    ForumListMode.Notices -> R.string.forum_notice
                    ForumListMode.PmList -> R.string.forum_pm
                    ForumListMode.Search -> R.string.forum_search
                },
            )
        }
        collect(viewModel.state, ::renderState)
        // Each cooldown tick re-renders the current state, so the button label and countdown text
        // update even when the state itself has not changed.
        if (initialMode == ForumListMode.Search) collect(viewModel.searchCooldownSeconds) { renderState(viewModel.state.value) }
        collect(viewModel.errors) { toast(it.toText(this)) }
    }

    fun renderState(state: UiState<List<ForumListRow>>) {
        if (initialMode == ForumListMode.Search) {
            val hasKeyword = viewModel.keyword.isNotBlank()
            // Busy covers both the first load and a refresh running over existing content.
            val busy = state is UiState.Loading || (state as? UiState.Content)?.refreshing == true
            val cooldown = viewModel.searchCooldownSeconds.value
            val coolingDown = cooldown > 0
            val cooldownError = (state as? UiState.Error)?.error as? AppError.SearchCooldown
            val cooldownText = getString(R.string.forum_search_cooldown_countdown, cooldown)
            // The spinner is always off in search mode. Pull-to-refresh is allowed only with a
            // keyword, while idle and not cooling down.
            binding.swipe.isRefreshing = false
            binding.swipe.isEnabled = hasKeyword && !busy && !coolingDown
            // The button follows the raw input text rather than the stored keyword, so typing a
            // new keyword enables it.
            binding.searchBar.searchButton.isEnabled = !binding.searchBar.input.text.isNullOrBlank() && !busy && !coolingDown
            binding.searchBar.searchButton.setText(if (coolingDown) R.string.forum_search_wait else R.string.common_search)
            // Retry is removed while busy or cooling down; otherwise it re-submits whatever is
            // currently in the input.
            binding.state.onRetry = if (coolingDown || busy) null else ::submitSearch
            // The countdown banner shows during a cooldown unless a cooldown error for the current
            // keyword is already shown in the state view.
            binding.searchStatus.visible(coolingDown && (!hasKeyword || cooldownError == null))
            binding.searchStatus.text = cooldownText
            binding.discovery.visible(!hasKeyword)
            if (!hasKeyword) {
                binding.state.visible(false)
                binding.recycler.visible(false)
            } else if (cooldownError != null) {
                // While the countdown runs, the message is the countdown text. An error without
                // retryAfterSeconds shows its own text, and once a timed cooldown reaches 0 the
                // ready text appears; for example, retryAfterSeconds 30 and cooldown now 0 give
                // the ready text.
                val message = if (coolingDown) cooldownText else if (cooldownError.retryAfterSeconds == null) cooldownError.toText(this) else getString(R.string.forum_search_cooldown_ready)
                binding.state.render(UiState.Empty(message), binding.recycler)
            } else binding.state.render(state, binding.recycler, getString(R.string.forum_search_empty_keyword, viewModel.keyword))
            // Rows are submitted only for Content, so an error keeps the previous list in the
            // adapter. With keyword "abc" and 12 rows, the summary is formatted with "abc" and 12.
            val rows = state.contentOrNull
            binding.resultSummary.visible(hasKeyword && rows != null)
            binding.resultSummary.text = rows?.let { getString(R.string.forum_search_result_count, viewModel.keyword, it.size) }.orEmpty()
            if (rows != null) adapter.submitList(rows)
            return
        }

        // Outside search, the spinner tracks only Content.refreshing.
        binding.swipe.isRefreshing = (state as? UiState.Content)?.refreshing == true
        // The empty-list text is chosen by the current mode.
        val emptyRes = when (viewModel.mode.value) {
            ForumListMode.Notices -> R.string.forum_notice_empty
            ForumListMode.PmList -> R.string.forum_pm_empty
            ForumListMode.Search -> R.string.forum_search_empty
            else -> R.string.empty_default
        }
        binding.state.render(state, binding.recycler, getString(emptyRes))
        state.contentOrNull?.let(adapter::submitList)
    }

    fun submitSearch() {
        // The input is trimmed, and an empty keyword returns before the keyboard is hidden.
        val keyword = binding.searchBar.input.text?.toString()?.trim().orEmpty()
        if (keyword.isEmpty()) return
        WindowInsetsControllerCompat(window, binding.root).hide(WindowInsetsCompat.Type.ime())
        binding.searchBar.input.clearFocus()
        // While a previous load job is still active, the keyboard is hidden but the new search is
        // ignored.
        if (keyword.isBlank() || viewModel.loadJob?.isActive == true) return
        // The keyword is stored on the view model before load() is called.
        viewModel.keyword = keyword.trim()
        viewModel.load()
    }

    /** 主题/回复/收藏/搜索行打开帖子（定位到 pid），私信行打开会话。 */
    fun openRow(row: ForumListRow) {
        rowIntent(this, row)?.let(::startActivity)
    }

    /**
     * The favorite is removed with row.favoriteId only after OK is pressed; cancel just closes the
     * dialog.
     */
    fun confirmUnfavorite(row: ForumListRow) {
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.forum_unfavorite_confirm)
            .setPositiveButton(R.string.common_ok) { _, _ -> viewModel.unfavorite(row.favoriteId) }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    companion object {
        /**
         * Delegates to the package-level intent function with the same arguments.
         */
        fun intent(context: Context, mode: ForumListMode, fid: String? = null): Intent =
            com.telviza.xiaoxiaoshuo8.ui.forum.intent(context, mode, fid)

        fun notificationCenterIntent(context: Context): Intent = Intent(context, MessageCenterActivity::class.java)

        /** 行的目标：帖子（定位到 pid）或私信会话；都没有时为 null。 */
        fun rowIntent(context: Context, row: ForumListRow): Intent? {
            // A thread target wins, so a row with both tid and uid opens the thread. A missing
            // targetPid is passed as "".
            val tid = row.targetTid
            val uid = row.targetUid
            return when {
                !tid.isNullOrBlank() -> ThreadActivity.intent(context, tid, row.primary, row.targetPid.orEmpty())
                !uid.isNullOrBlank() -> PmDetailActivity.intent(context, uid, row.targetName)
                else -> null
            }
        }

        /**
         * These keys are the ones read by initialMode, searchFid and onCreate's redirect check.
         */
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_FID = "fid"
        // 带此标记的调用转到通知中心。
        private const val EXTRA_MESSAGE_CENTER = "message_center"
    }
}
