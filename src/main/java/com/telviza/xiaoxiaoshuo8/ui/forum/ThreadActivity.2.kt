/*
 * Shows one forum thread as a scrolling list of posts, with a page navigation footer, a
 * quick-reply bar, comment sheets and jumps to a chosen floor or page. onCreate puts a PostAdapter
 * and a ThreadNavFooterAdapter into one ConcatAdapter, then collects ThreadViewModel and
 * QuickReplyViewModel flows to render the list, the toolbar, the favorite title and the composer.
 * Scroll targets are kept in pending fields (edit anchor, first appended pid, pid to flash) and
 * used in the submitList commit callback, so they apply to the list just shown. Opening the full
 * reply editor first moves the quick-reply draft into PostDraftStore, and a dialog settles a clash
 * with a stored draft. Actions that need an account go through ForumLoginGate.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.TouchDelegate
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.core.view.doOnPreDraw
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ActivityThreadBinding
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.dialogInput
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.base.uploadSummary
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.AttachmentManager
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.DraftQuote
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorBody
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.PostDraft
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.PostDraftStore
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ThreadActivity : AppCompatActivity() {

    /**
     * Read once from the launching intent. It stays fixed after onNewIntent, which is why a
     * different tid starts a new instance instead. A missing extra gives a blank value, and
     * onCreate rejects that.
     */
    internal val tid: String by lazy { intent.getStringExtra("tid").orEmpty() }

    /**
     * Post to open the thread at, passed to the ThreadViewModel factory. Blank when the intent
     * names no post.
     */
    private val jumpPid: String by lazy { intent.getStringExtra("pid").orEmpty() }

    private lateinit var binding: ActivityThreadBinding
    private lateinit var adapter: PostAdapter
    private var pageFooter: ThreadNavFooterAdapter? = null

    /**
     * The factory reads tid and jumpPid, so the first access must come after the intent is
     * attached. onCreate only touches the model after the blank-tid check.
     */
    val viewModel: ThreadViewModel by viewModels {
        val container = container(this)
        ThreadViewModel.factory(container.forumRepository, tid, jumpPid)
    }

    val quickViewModel: QuickReplyViewModel by viewModels {
        val container = container(this)
        QuickReplyViewModel.factory(container.forumRepository, container.postDraftStore, tid)
    }

    /**
     * -1 means no revision recorded. In this class it is only written to and read from the
     * saved-state bundle.
     */
    private var displayedRevision = -1L

    private lateinit var commentComposer: CommentComposer
    /**
     * Uid last pushed to the quick-reply and comment models. It is reset to null on logout, so
     * logging in again, even as the same user, binds again.
     */
    private var boundUid: String? = null
    private lateinit var quickComposer: QuickReplyComposer
    // 平滑滚动结束后要闪一下的楼层 pid。
    private var pendingFlashPid: String? = null
    // 追加成功后要滚到的首条新楼 pid。
    private var pendingAppendScrollPid: String? = null
    /**
     * Set when an edit returns OK and taken by the next state emission that has content, so the
     * reloaded list keeps the same post at the same offset.
     */
    private var pendingEditAnchor: ListAnchor? = null

    /**
     * A sent reply collapses the quick bar and clears its draft, then asks the thread model to
     * refresh.
     */
    private val replyLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            quickComposer.collapse(clearDraft = true)
            viewModel.onPostSucceeded()
        }
    }

    /**
     * Fingerprint of the attachments and uploads from the last render. It is null before the first
     * render, so that render never captures an anchor.
     */
    private var previousQuickAttachmentKey: String? = null
    /**
     * Grows with each scheduled anchor restore. Only the pre-draw callback holding the newest
     * value restores.
     */
    private var quickAttachmentRestoreSerial = 0L
    private lateinit var loginGate: ForumLoginGate
    /**
     * Lazy because loginLauncher is declared below it. Property initializers run in declaration
     * order, so building the gate eagerly here would pass a launcher that is not set yet. onCreate
     * forces it.
     */
    private val loginGateDelegate by lazy {
        ForumLoginGate(this, loginLauncher)
    }
    private val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // The anchor is taken before the reload starts, while the old rows are still on
            // screen.
            pendingEditAnchor = captureListAnchor()
            viewModel.onPostSucceeded()
        }
    }
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) loginGate.run {}
    }

    /**
     * Both pickers pass their Uri, possibly null when cancelled, to the same composer handler.
     * Only the MIME filter differs.
     */
    private val quickPickImage = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> quickComposer.onPickerResult(uri) }
    private val quickPickFile = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> quickComposer.onPickerResult(uri) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginGate = loginGateDelegate
        displayedRevision = savedInstanceState?.getLong("displayedRevision", -1L) ?: -1L

        binding = ActivityThreadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The quick-reply IME inset handling is only installed on API 30 and above.
        if (Build.VERSION.SDK_INT >= 30) {
            installQuickReplyImeInsets(window, binding.root)
        }

        // A thread id is needed for every model and request. The method returns before the
        // adapters or collectors are set up, which is why later code checks isInitialized.
        if (tid.isBlank()) {
            toast(R.string.error_unknown)
            finish()
            return
        }

        binding.toolbar.title = intent.getStringExtra("subject").orEmpty()
        binding.toolbar.setNavigationOnClickListener { finish() }
        // Favoriting goes through the login gate. Author-only filtering and the jump dialogs do
        // not.
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_favorite -> {
                    requireQuickLogin { viewModel.toggleFavorite() }
                    true
                }
                R.id.action_forum_author -> {
                    viewModel.toggleForumAuthorOnly()
                    true
                }
                R.id.action_jump_page -> {
                    askNavigation(false)
                    true
                }
                R.id.action_jump_floor -> {
                    askNavigation(true)
                    true
                }
                else -> false
            }
        }

        // Comment page per post key, saved in onSaveInstanceState. On a fresh start it is empty.
        val commentPages = savedInstanceState
            ?.getBundle("commentPages")
            ?.let { bundle -> bundle.keySet().associateWith { bundle.getInt(it) } }
            .orEmpty()
        // The callbacks are positional and must follow the PostAdapter constructor order. Quote
        // and edit require login. Edit returns through editLauncher so the list anchor is kept.
        adapter = PostAdapter(
            container(this).imageLoader,
            { viewModel.loadPrevious() },
            { viewModel.loadMore() },
            { post -> requireQuickLogin { quickViewModel.quote(post) } },
            { post -> viewModel.onComments(post) },
            { post ->
                requireQuickLogin {
                    editLauncher.launch(
                        Intent(this, PostEditorActivity::class.java)
                            .putExtra("editor_mode", "edit")
                            .putExtra("tid", tid)
                            .putExtra("pid", post.pid),
                    )
                }
            },
            { link -> openQuotedPost(link) },
            { pid -> slideToPost(pid) },
            { pid, page -> viewModel.loadCommentPage(pid, page) },
            commentPages,
            { post -> viewModel.reportPost(post) },
        )
        binding.recycler.layoutManager = LinearLayoutManager(this)
        val footer = ThreadNavFooterAdapter(
            onPrev = { viewModel.loadPage(-1) },
            onNext = { viewModel.loadPage(1) },
            onPage = { askNavigation(false) },
        )
        pageFooter = footer
        // Posts come first in the ConcatAdapter, so a post's index in adapter.currentList equals
        // its layout position. slideToPost and the anchor code rely on this, and the footer's
        // position, currentList.size, maps to no post.
        binding.recycler.adapter = ConcatAdapter(adapter, footer)
        // With no item animator, list updates take effect without animated moves before scroll
        // positions are restored.
        binding.recycler.itemAnimator = null
        // 平滑滚动停下后再闪目标楼层。
        binding.recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only flashes once scrolling has fully stopped. The pid is cleared first, so each
                // request flashes once.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                val pid = pendingFlashPid ?: return
                pendingFlashPid = null
                adapter.flash(pid)
            }
        })
        // Pull-to-refresh only starts when the list is already at its top.
        binding.swipe.setOnChildScrollUpCallback { _, _ ->
            binding.recycler.canScrollVertically(-1)
        }
        // Offset 0, next to the footer's -1 and +1, reloads the current page.
        binding.swipe.setOnRefreshListener { viewModel.loadPage(0) }
        binding.state.setOnRetry { viewModel.reload() }
        setupQuickComposer()
        commentComposer = CommentComposer(
            this,
            viewModel::editComment,
            viewModel::submitComment,
            ::confirmCommentRetry,
            viewModel::dismissComment,
        )

        collect(viewModel.state) { state ->
            binding.state.render(state)
            // Loading and error states stop here, so the refresh spinner keeps going until content
            // arrives.
            val content = state.contentOrNull ?: return@collect
            binding.swipe.isRefreshing = false
            // The anchor is read and cleared before submitting, so it is used for this one list
            // only.
            val anchor = pendingEditAnchor
            pendingEditAnchor = null
            // The commit callback runs after the diff is applied. Its order is: restore the edit
            // anchor, scroll to newly appended posts, re-aim any flash at the new positions, then
            // mark the notice read, which needs the target post to be present.
            adapter.submitList(content.items.map { PostAdapter.PostRow(it) }) {
                restoreListAnchor(anchor)
                consumeAppendScroll()
                pendingFlashPid?.let { slideToPost(it) }
                acknowledgeOpenedNotification()
            }
            pageFooter?.render(content)
        }
        collect(viewModel.subject) { binding.toolbar.title = it }
        collect(container(this).forumRepository.account) { account ->
            if (!account.isLoggedIn) {
                boundUid = null
                quickComposer.loggedInNow = false
                quickViewModel.setAccountAvailable(false)
                viewModel.onCommentAccountChanged(null)
            } else if (account.uid != boundUid) {
                boundUid = account.uid
                quickComposer.loggedInNow = true
                quickViewModel.setAccountAvailable(true)
                quickViewModel.selectAccount(account.uid)
                viewModel.onCommentAccountChanged(account)
            }
        }
        collect(quickViewModel.state, ::renderQuickState)
        collect(quickViewModel.ui) { event ->
            when (event) {
                is QuickReplyViewModel.UiEvent.ReloadThread -> viewModel.loadPage(0)
                is QuickReplyViewModel.UiEvent.RequestFullEditor -> openReplyEditor(false, false)
                else -> Unit
            }
        }
        collect(viewModel.favorite) { binding.toolbar.menu.findItem(R.id.action_favorite)?.title = getString(if (it) R.string.forum_favorited else R.string.forum_favorite) }
        collect(viewModel.events) { event -> toast(event.message) }
        collect(viewModel.commentState, commentComposer::render)
        // Only the first appended post is targeted. If it is not in the list yet, the pid stays
        // pending until a later submitList commit uses it.
        collect(viewModel.appendedPids) { pids ->
            pendingAppendScrollPid = pids.firstOrNull()
            consumeAppendScroll()
        }
    }

    private fun setupQuickComposer() {
        val composer = QuickReplyComposer(
            binding,
            container(this).imageLoader,
            object : QuickReplyComposer.Callbacks {
                override fun requireLogin(action: () -> Unit) = requireQuickLogin(action)
                override fun setMessage(message: String) = quickViewModel.setMessage(message)
                override fun pickImage() = quickPickImage.launch("image/*")
                override fun pickFile() = quickPickFile.launch("*/*")
                override fun openFullEditor() = openReplyEditor(false, false)
                override fun removeQuote() = quickViewModel.removeQuote()
                override fun cancelUpload() = quickViewModel.cancelUpload()
                override fun send() = quickViewModel.send()
            },
        )
        quickComposer = composer
        val quickInput = binding.quickInput
        // The view system does not restore the input's text. Its content always comes from
        // rendering quickViewModel state.
        quickInput.isSaveEnabled = false
        quickInput.onBodyChanged = { composer.onBodyChanged(it) }
        quickInput.setOnFocusChangeListener { _, hasFocus -> composer.onInputFocusChanged(hasFocus) }
        binding.quickImage.setOnClickListener { composer.pickImage() }
        binding.quickAttach.setOnClickListener { composer.pickAttachment() }
        binding.quickFullscreen.setOnClickListener { composer.openFullscreen() }
        binding.quickSend.setOnClickListener { composer.send() }
        val quickQuoteRemove = binding.quickQuoteRemove
        quickQuoteRemove.setOnClickListener { composer.removeQuote() }
        val quickQuoteChip = binding.quickQuoteChip
        // 把引用移除按钮的点击区扩到整条引用标签的高度。
        require(quickQuoteRemove.parent === quickQuoteChip) { "TouchDelegate host must be the target's direct parent" }
        // Posted so both views are measured. For example, a button hit rect from 10 to 38 inside a
        // 48-pixel chip becomes 0 to 48, and its width is unchanged.
        quickQuoteChip.post {
            val area = Rect()
            quickQuoteRemove.getHitRect(area)
            area.top = 0
            area.bottom = quickQuoteChip.height
            quickQuoteChip.touchDelegate = TouchDelegate(area, quickQuoteRemove)
        }
        binding.quickInputArea.setOnClickListener { composer.focusInput() }
        binding.quickUploadCancel.setOnClickListener { composer.cancelUpload() }
    }

    private fun confirmCommentRetry() {
        // A comment retry also goes through the login gate before resubmitting.
        loginGate.run { viewModel.submitComment() }
    }

    /** 打开通知进来的帖子，内容加载到目标楼层后把该通知标为已读。 */
    private fun acknowledgeOpenedNotification() {
        // With no notice extra there is nothing to acknowledge, so repeated calls from each list
        // commit do nothing.
        val noticeId = intent.getStringExtra("notice_id") ?: return
        // Skips when the current intent belongs to another thread.
        if (isFinishing || intent.getStringExtra("tid") != tid) return
        val owner = intent.getStringExtra("notice_owner") ?: return
        val repository = container(this).forumRepository
        // While the account is unconfirmed the extras are kept, so a later list commit tries
        // again.
        if (!repository.accountConfirmed) return
        // When a different user is logged in, marking is skipped, but the extras below are still
        // removed.
        if (repository.account.value.uid == owner) {
            val content = viewModel.state.value.contentOrNull ?: return
            val pid = intent.getStringExtra("pid").orEmpty()
            // The target post is not loaded yet. Returning keeps the extras so the next commit
            // retries.
            if (pid.isNotBlank() && content.items.none { it.pid == pid }) return
            // Login and owner are checked again under the session lock, so the mark is only sent
            // while that same account is signed in.
            val marked = synchronized(repository.sessionLock) {
                if (repository.isLoggedIn() && owner == repository.account.value.uid && noticeId.isNotBlank()) {
                    repository.markNoticeIdsRead(owner, listOf(noticeId))
                    true
                } else {
                    false
                }
            }
            if (!marked) return
        }
        // Clearing the extras makes each notice count as handled only once.
        intent.removeExtra("notice_id")
        intent.removeExtra("notice_owner")
    }

    override fun onStart() {
        super.onStart()
        // Polling runs only between onStart and onStop, that is, while the page is visible.
        viewModel.setPollingActive(true)
    }

    override fun onStop() {
        super.onStop()
        viewModel.setPollingActive(false)
    }

    // 同 tid 时就地定位楼层；不同 tid 则另开实例并结束当前页。
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val newTid = intent.getStringExtra("tid").orEmpty()
        // The new intent is stored first so acknowledgeOpenedNotification reads its extras.
        setIntent(intent)
        if (newTid.isBlank()) return
        if (newTid != tid) {
            // Copies the intent with its flags cleared, then finishes, so the new thread opens in
            // a fresh instance.
            startActivity(Intent(intent).setFlags(0))
            finish()
            return
        }
        intent.getStringExtra("subject")?.takeIf(String::isNotBlank)?.let { binding.toolbar.title = it }
        val pid = intent.getStringExtra("pid").orEmpty()
        // If the post is not in the loaded list, the model jumps to it instead.
        if (pid.isNotBlank() && !slideToPost(pid)) viewModel.jumpToPost(pid)
        acknowledgeOpenedNotification()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong("displayedRevision", displayedRevision)
        // 保存各楼评论区当前所在页。
        if (::adapter.isInitialized) {
            outState.putBundle("commentPages", Bundle().apply {
                // The entries are copied to a map before being written out.
                adapter.commentPages.entries.toMap().forEach { (k, v) -> putInt(k, v) }
            })
        }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // 及时摘掉评论框的 dismiss 监听并释放 binding 引用，不留对已销毁 Activity 的持有。
        if (::commentComposer.isInitialized) {
            val composer = commentComposer
            composer.sheet?.setOnDismissListener(null)
            composer.sheet?.dismiss()
            composer.sheet = null
            composer.binding = null
        }
        super.onDestroy()
    }

    /**
     * Pid of the first visible post and its top offset from the list padding. The offset is
     * negative when that post is partly scrolled off.
     */
    private data class ListAnchor(val pid: String, val offset: Int)

    /**
     * Returns null if views are not ready, nothing is visible, or the first visible row is the
     * footer, where getOrNull finds no post.
     */
    private fun captureListAnchor(): ListAnchor? {
        if (!::adapter.isInitialized || !::binding.isInitialized) return null
        val layout = binding.recycler.layoutManager as? LinearLayoutManager ?: return null
        val position = layout.findFirstVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION } ?: return null
        val pid = adapter.currentList.getOrNull(position)?.post?.pid ?: return null
        val view = layout.findViewByPosition(position) ?: return null
        /**
         * For example, a decorated top of -40 with padding 0 stores -40, so the same part of the
         * post stays hidden after restoring.
         */
        val offset = layout.getDecoratedTop(view) - binding.recycler.paddingTop
        return ListAnchor(pid, offset)
    }

    private fun restoreListAnchor(anchor: ListAnchor?) {
        if (anchor == null) return
        // If the anchored post is gone after the reload, the list is left where it is.
        val position = adapter.currentList.indexOfFirst { it.post.pid == anchor.pid }.takeIf { it >= 0 } ?: return
        (binding.recycler.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(position, anchor.offset)
    }

    private fun consumeAppendScroll() {
        val pid = pendingAppendScrollPid ?: return
        val position = adapter.currentList.indexOfFirst { it.post.pid == pid }
        // The pid stays pending while the post is missing, so a later commit can still scroll to
        // it.
        if (position < 0) return
        pendingAppendScrollPid = null
        binding.recycler.smoothScrollToPosition(position)
    }

    /**
     * Returns false only when the pid is not in the current list. Callers then ask the model to
     * load it.
     */
    private fun slideToPost(pid: String): Boolean {
        val position = adapter.currentList.indexOfFirst { it.post.pid == pid }.takeIf { it >= 0 } ?: return false
        val layout = binding.recycler.layoutManager as LinearLayoutManager
        // A view exists only for a laid-out row. Its top equals the padding when the post already
        // starts at the top of the list.
        layout.findViewByPosition(position)?.let {
            // 已经停在顶部的楼层不会再滚动，直接闪。
            if (binding.recycler.scrollState == RecyclerView.SCROLL_STATE_IDLE &&
                layout.getDecoratedTop(it) == binding.recycler.paddingTop
            ) {
                pendingFlashPid = null
                adapter.flash(pid)
                return true
            }
        }
        // 滚动停下后由滚动监听负责闪。
        pendingFlashPid = pid
        val smoothScroller = object : LinearSmoothScroller(this) {
            // Aligns the post's top with the top of the list.
            override fun getVerticalSnapPreference(): Int = SNAP_TO_START
        }
        smoothScroller.targetPosition = position
        layout.startSmoothScroll(smoothScroller)
        return true
    }

    /** 手填楼层/页数跳转。 */
    private fun askNavigation(floor: Boolean) {
        // Does nothing until content is loaded, since the page dialog needs totalPages.
        val content = viewModel.state.value.contentOrNull ?: return
        if (floor) {
            val (layout, input) = dialogInput(this, getString(R.string.forum_floor_input))
            val dialog = MaterialAlertDialogBuilder(this)
                .setTitle(R.string.forum_jump_floor)
                .setView(layout)
                .setMessage(R.string.forum_floor_note)
                .setPositiveButton(R.string.common_ok, null)
                .setNegativeButton(R.string.common_cancel, null)
                .create()
            dialog.setOnShowListener {
                // The click listener is replaced after showing, so bad input leaves the dialog
                // open instead of dismissing it.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    val raw = input.text?.toString()?.trim().orEmpty()
                    val floor = raw.toIntOrNull()
                    // For example "0", "-3" or "abc" show a toast and keep the dialog, while "12"
                    // jumps to floor 12.
                    if (floor == null || floor < 1) {
                        toast(R.string.error_reply_wait)
                        return@setOnClickListener
                    }
                    viewModel.jumpToFloor(floor)
                    dialog.dismiss()
                }
            }
            dialog.show()
        } else {
            showPageJumpDialog(content.totalPages, null, getString(R.string.forum_jump_page)) { page ->
                viewModel.jumpToPage(page)
            }
        }
    }

    private fun openReplyEditor(replaceExisting: Boolean, continueInput: Boolean) {
        // An editor is refused while uploads are running or the bar is busy, or while uploads
        // still need a decision.
        if (quickViewModel.state.value.uploadingOrBusy) {
            toast(R.string.editor_busy)
            return
        }
        if (quickViewModel.state.value.unresolvedUploads) {
            toast(R.string.editor_upload_resolve)
            return
        }
        val quick = quickViewModel
        val quickState = quick._state
        val value = quickState.value
        val failed = PostDraftStore.Handoff.Failed
        val conflict = PostDraftStore.Handoff.Conflict
        val handoff: PostDraftStore.Handoff = if (value.uploadingOrBusy || value.unresolvedUploads) {
            failed
        } else {
            val repo = quick.repo
            val uid = repo.account.value.uid
            // Without a logged-in uid there is no draft key, so the handoff fails.
            if (uid.isBlank()) {
                failed
            } else {
                // 草稿按账号 + 编辑模式分键保存。
                val key = uid + "_" + quick.mode.key
                // 正文里没出现的附件补成 [attach] 标签接在末尾。
                var missingTags = ""
                // For example, with attachments 7 and 9 and a message containing only
                // [attach]7[/attach], "[attach]9[/attach]" is appended once.
                for (attachment in value.attachments) {
                    val tag = "[attach]${attachment.aid}[/attach]"
                    if (!value.message.contains(tag) && !missingTags.contains(tag)) {
                        missingTags += tag
                    }
                }
                val quoted = value.quoted
                val quote = if (quoted != null) {
                    // Without a plain preview, the quoted HTML is flattened to trimmed text.
                    val preview = quoted.plainPreview
                        ?: HtmlCompat.fromHtml(quoted.messageHtml, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()
                    DraftQuote(
                        quoted.bbcode,
                        quoted.author,
                        preview,
                        quoted.pid,
                        quoted.floor,
                        quoted.avatar,
                        quoted.serverQuote,
                    )
                } else {
                    null
                }
                val resultUnknown = quick._resultUnknown
                var draft = PostDraft(
                    message = value.message + missingTags,
                    attachments = value.attachments,
                    quote = quote,
                    resultUnknown = resultUnknown.value,
                )
                // True when the stored draft under this key was left there by collapsing this bar.
                val keepsCollapsedDraft = quick.collapsedDraftKey == key
                val drafts = quick.drafts
                // An empty quick draft writes nothing, and the editor opens on whatever draft is
                // stored.
                val result: PostDraftStore.Handoff = if (!draft.hasContent) {
                    PostDraftStore.Handoff.Restore
                } else {
                    val existing = drafts.read(key)
                    // 折叠留下的草稿只有标题时沿用其标题，不算冲突。
                    val adoptSubject = keepsCollapsedDraft && !existing.hasReplyContent
                    // A stored draft with content is only overwritten when the user chose replace,
                    // or when it holds just the collapsed bar's subject.
                    if (existing.hasContent && !adoptSubject && !replaceExisting) {
                        conflict
                    } else {
                        if (adoptSubject) draft = draft.copy(subject = existing.subject)
                        // If the write fails, the previous draft is written back and the handoff
                        // reports failure.
                        if (!drafts.write(key, draft, true)) {
                            drafts.write(key, existing, false)
                            failed
                        } else {
                            // Replaced attachments are those of the old draft that the new draft
                            // does not keep.
                            val keptAids = draft.attachments.map { it.aid }.toSet()
                            PostDraftStore.Handoff.Written(
                                existing.attachments.filterTo(ArrayList()) { it.aid !in keptAids },
                            )
                        }
                    }
                }
                // Once written, the draft's attachments are removed from the manager's unused set.
                // Replaced old ones go to a short-lived AttachmentManager that restores and then
                // disposes them, and the quick bar is reset to empty.
                if (result is PostDraftStore.Handoff.Written) {
                    val manager = quick.manager
                    for (attachment in value.attachments) {
                        manager.unused.remove(attachment.aid)
                    }
                    val replaced = result.replacedAttachments
                    if (replaced.isNotEmpty()) {
                        // 被替换掉的旧草稿附件交给临时的 AttachmentManager 处理后释放。
                        val cleanup = AttachmentManager(repo) {}
                        cleanup.restore(replaced)
                        cleanup.dispose()
                    }
                    quick.collapsedDraftKey = null
                    resultUnknown.value = false
                    quickState.value = QuickReplyState()
                }
                result
            }
        }
        // Restore opens the editor on the stored draft without writing. Replace runs the handoff
        // again with replaceExisting set.
        if (handoff == conflict) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.editor_draft_conflict_title)
                .setMessage(R.string.editor_draft_conflict_message)
                .setPositiveButton(R.string.editor_restore_draft) { _, _ -> launchReplyEditor(true, continueInput) }
                .setNegativeButton(R.string.editor_replace_draft) { _, _ -> openReplyEditor(true, continueInput) }
                .setNeutralButton(android.R.string.cancel, null)
                .show()
            return
        }
        if (handoff == failed) {
            toast(R.string.editor_draft_write_failed)
            return
        }
        // Reached on Restore or Written. The editor is told it may collapse back into the quick
        // bar.
        launchReplyEditor(true, continueInput)
    }

    private fun renderQuickState(lastState: QuickReplyState) {
        // 附件与上传列表的指纹，变化时要保住列表的可见位置。
        val attachmentKey = buildString {
            for (attachment in lastState.attachments) {
                append("a:")
                append(attachment.aid)
                append('|')
                append(attachment.localPath)
                append('|')
                append(attachment.existing)
                append(';')
            }
            for (item in lastState.uploads) {
                append("u:")
                append(item.id)
                append('|')
                append(item.aid)
                append('|')
                append(item.status)
                append('|')
                append(item.filename)
                append(';')
            }
        }
        val previous = previousQuickAttachmentKey
        // An anchor is captured only when the key changed from a previous render and the list has
        // been laid out.
        val anchor = if (previous != null && previous != attachmentKey && binding.recycler.isLaidOut) {
            captureListAnchor()
        } else {
            null
        }
        previousQuickAttachmentKey = attachmentKey
        val composer = quickComposer
        composer.lastState = lastState
        val b = composer.b
        // The input is enabled only when the bar is not busy and someone is logged in.
        b.quickInput.isEnabled = !lastState.busy && composer.loggedInNow
        b.quickImage.isEnabled = !lastState.uploadingOrBusy
        b.quickAttach.isEnabled = !lastState.uploadingOrBusy
        val attachments = lastState.attachments
        val uploads = lastState.uploads
        b.quickInput.render(EditorBody(lastState.message), attachments)
        val quoted = lastState.quoted
        b.quickQuoteChip.visible(quoted != null)
        val context = b.root.context
        val quoteLabel = if (quoted != null) {
            val title = context.getString(R.string.editor_quote_of, quoted.author)
            val floor = quoted.floor.takeIf { it.isNotBlank() }
            // For example, author A on floor 3 reads as the quote title plus the floor label. A
            // blank floor adds nothing.
            val floorSuffix = if (floor != null) " " + context.getString(R.string.forum_floor, floor) else ""
            title + floorSuffix
        } else {
            null
        }
        b.quickQuoteLabel.text = quoteLabel.orEmpty()
        b.quickThumbsScroll.visible(attachments.isNotEmpty() || uploads.isNotEmpty())
        composer.cards.render(attachments, uploads, !lastState.uploadingOrBusy)
        b.quickUploadStatus.visible(!(uploads.isEmpty() && attachments.isEmpty()))
        val summary = context.uploadSummary(uploads)
        // Joins the upload summary and the needs-decision note. Blank or absent parts are dropped.
        b.quickUploadStatus.text = listOfNotNull(
            summary.takeIf { it.isNotBlank() },
            if (lastState.unresolvedUploads && !lastState.uploading) {
                context.getString(R.string.editor_upload_resolve)
            } else {
                null
            },
        ).joinToString("\n")
        composer.lastComposed = lastState.composedMessage
        composer.refreshSendEnabled()
        composer.refreshActionsRow()
        if (anchor != null) {
            // The restore runs before the next draw, once the bar's new height is laid out. A
            // newer render makes older callbacks do nothing.
            val serial = ++quickAttachmentRestoreSerial
            val recycler = binding.recycler
            recycler.doOnPreDraw {
                if (serial == quickAttachmentRestoreSerial) restoreListAnchor(anchor)
            }
        }
    }

    /** 打开引用链接：同帖就地定位楼层，别的帖子交给楼层定位页。 */
    internal fun openQuotedPost(link: String) {
        // Parse or navigation exceptions are caught and dropped, so a bad link does nothing.
        runCatching {
            val uri = Uri.parse(link)
            // ptid is preferred over tid. A link with neither is ignored.
            val tid = uri.getQueryParameter("ptid") ?: uri.getQueryParameter("tid") ?: return@runCatching
            val pid = uri.getQueryParameter("pid").orEmpty()
            if (tid != this.tid) {
                // Another thread opens through FloorLocator, with the current toolbar title and
                // the pid, which may be blank.
                startActivity(FloorLocator.intent(this, tid, binding.toolbar.title?.toString().orEmpty(), pid))
                return@runCatching
            }
            if (pid.isNotBlank() && !slideToPost(pid)) viewModel.jumpToPost(pid)
        }
    }

    private fun requireQuickLogin(onSuccess: () -> Unit) {
        loginGate.run(onSuccess)
    }

    private fun launchReplyEditor(
        keepCollapsedDraft: Boolean,
        continueInput: Boolean,
    ) {
        // can_collapse and continue_input are passed on as given. replyLauncher handles a
        // successful send.
        val intent = Intent(this, PostEditorActivity::class.java)
            .putExtra("editor_mode", "reply").putExtra("tid", tid)
            .putExtra("can_collapse", keepCollapsedDraft)
            .putExtra("continue_input", continueInput)
        replyLauncher.launch(intent)
    }
}
