/*
 * Shows one forum thread as a paged list of posts with a page-navigation footer, a quick-reply bar
 * and a comment composer. The thread id and optional target pid come from intent extras. Two view
 * models feed the screen through flows collected in onCreate, and UI callbacks are routed to
 * ThreadActivityCallbacks, ThreadActivityHandler or ThreadActivityValues, each chosen by an
 * integer selector. Scrolling to a post goes through slideToPost, which flashes the post once the
 * list stops. captureListAnchor and restoreListAnchor keep the reading position when content above
 * it changes. openReplyEditor moves the quick-reply content into the stored draft before the full
 * editor opens.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.TouchDelegate
import androidx.activity.result.contract.ActivityResultContracts
import android.content.Context
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import com.telviza.xiaoxiaoshuo8.model.ForumPost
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
import com.telviza.xiaoxiaoshuo8.ui.base.dp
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
     * A post id plus the pixel distance of its top edge below the recycler's top padding, so a
     * position can be found again by pid even after items around it shift.
     */
    internal data class ListAnchor(val pid: String, val offset: Int)

    /**
     * Read once from the launch intent and then cached by lazy, so setIntent in onNewIntent never
     * changes it; an absent extra gives an empty string, and onCreate finishes on blank.
     */
    internal val tid: String by lazy { intent.getStringExtra("tid").orEmpty() }

    /**
     * Only handed to ThreadViewModelFactory, so it reflects the pid of the first intent.
     */
    internal val jumpPid: String by lazy { intent.getStringExtra("pid").orEmpty() }

    internal lateinit var binding: ActivityThreadBinding
    internal lateinit var adapter: PostAdapter
    internal lateinit var pageFooter: ThreadNavFooterAdapter

    val viewModel: ThreadViewModel by viewModels { ThreadViewModelFactory(container(), tid, jumpPid) }

    /**
     * Scoped to this activity and keyed by the same tid, built with the application context rather
     * than the activity.
     */
    internal val quickViewModel: QuickReplyViewModel by viewModels {
        viewModelFactory { initializer { QuickReplyViewModel(container().forumRepository, applicationContext, tid) } }
    }

    /**
     * Starts at -1 when there is no saved state and survives recreation through
     * onSaveInstanceState.
     */
    internal var displayedRevision = -1L

    private lateinit var commentComposer: CommentComposer
    internal var boundUid: String? = null
    internal lateinit var quickComposer: QuickReplyComposer
    // 平滑滚动结束后要闪一下的楼层 pid。
    private var pendingFlashPid: String? = null
    // 追加成功后要滚到的首条新楼 pid。
    internal var pendingAppendScrollPid: String? = null
    /**
     * Set before an edit and consumed by scrollAfterLayout when preservePosition is true, then
     * cleared so it is restored once.
     */
    internal var pendingEditAnchor: ListAnchor? = null

    /**
     * The result launchers are property initializers because the Activity Result API requires them
     * to be registered before the activity is started; each passes its result to
     * ThreadActivityCallbacks with its own selector.
     */
    private val replyLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { ThreadActivityCallbacks(this, 1).onActivityResult(it) }

    /**
     * Fingerprint of the last rendered attachment and upload list; null until the first render, so
     * the first render never captures an anchor.
     */
    private var previousQuickAttachmentKey: String? = null
    /**
     * Incremented for each scheduled anchor restore, so only the most recent pending restore runs.
     */
    internal var quickAttachmentRestoreSerial = 0L
    /**
     * Lazy because loginLauncher is declared below and is still unassigned while this property
     * would otherwise be built.
     */
    internal val loginGate by lazy {
        ForumLoginGate(this, { container().forumRepository.isLoggedIn() }, loginLauncher)
    }
    internal val editLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { ThreadActivityCallbacks(this, 2).onActivityResult(it) }
    internal val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { ThreadActivityCallbacks(this, 3).onActivityResult(it) }

    /**
     * Image and attachment pickers use the same multi-select contract and differ only in the
     * selector handed to the callback.
     */
    internal val quickImagePicker = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris -> ThreadActivityCallbacks(this, 4).onActivityResult(uris) }
    internal val quickAttachmentPicker = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris -> ThreadActivityCallbacks(this, 5).onActivityResult(uris) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before any flow is collected, so the first state rendering already sees the
        // previous revision.
        displayedRevision = savedInstanceState?.getLong("displayedRevision", -1L) ?: -1L

        binding = ActivityThreadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The quick-reply IME inset handling is only installed on API 30 and above.
        if (Build.VERSION.SDK_INT >= 30) {
            installQuickReplyImeInsets(window, binding.root)
        }

        // Returning here leaves adapter and commentComposer uninitialized, which is why
        // onSaveInstanceState and onDestroy check isInitialized.
        if (tid.isBlank()) {
            toast(R.string.error_unknown)
            finish()
            return
        }

        binding.toolbar.title = intent.getStringExtra("subject").orEmpty()
        binding.toolbar.setNavigationOnClickListener { finish() }
        // One callbacks object serves as the toolbar menu listener and as the swipe layout's
        // child-scroll-up and refresh callbacks.
        val callbacks = ThreadActivityCallbacks(this, 0)
        binding.toolbar.setOnMenuItemClickListener(callbacks)

        // Rebuilds the per-post comment page map saved in onSaveInstanceState; on a fresh start it
        // is empty.
        val commentPages = savedInstanceState
            ?.getBundle("commentPages")
            ?.let { bundle -> bundle.keySet().associateWith { bundle.getInt(it) } }
            .orEmpty()
        // The avatar shape and uid are passed as lambdas, so they are read at bind time and follow
        // later preference or account changes.
        adapter = PostAdapter(
            container().imageLoader,
            { container().appPrefs.avatarShape.value },
            { container().forumRepository.account.value.uid },
            { post -> ThreadActivityHandler(this, 1).invoke(post) },
            { link -> openQuotedPost(link) },
            { quote -> ThreadActivityHandler(this, 2).invoke(quote) },
            { post -> ThreadActivityHandler(this, 3).invoke(post) },
            { post -> ThreadActivityHandler(this, 4).invoke(post) },
            { post -> ThreadActivityHandler(this, 5).invoke(post) },
            { post, index -> showCommentDetails(post, index) },
            commentPages,
            { post -> ThreadActivityHandler(this, 6).invoke(post) },
        )
        binding.recycler.layoutManager = LinearLayoutManager(this)
        // The footer sits after the posts in the ConcatAdapter, so a Concat position below the
        // post count is also an index into adapter.currentList.
        val footer = ThreadNavFooterAdapter(
            onPrevious = { ThreadActivityValues(this, 1).invoke() },
            onNext = { ThreadActivityValues(this, 8).invoke() },
            onPickPage = { ThreadActivityValues(this, 9).invoke() },
        )
        pageFooter = footer
        binding.recycler.adapter = ConcatAdapter(adapter, footer)
        binding.recycler.itemAnimator = null
        // 平滑滚动停下后再闪目标楼层。
        binding.recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                val pid = pendingFlashPid ?: return
                pendingFlashPid = null
                adapter.flash(pid)
            }
        })
        binding.swipe.setOnChildScrollUpCallback(callbacks)
        binding.swipe.setOnRefreshListener(callbacks)
        binding.state.onRetry = { ThreadActivityValues(this, 10).invoke() }
        setupQuickComposer()
        // A retry after a failed comment goes through confirmCommentRetry and the login gate,
        // while the other callbacks only reset or re-emit commentState.
        commentComposer = CommentComposer(
            this,
            { viewModel.setCommentState(viewModel.commentState.value) },
            viewModel::submitComment,
            ::confirmCommentRetry,
            { viewModel.setCommentState(CommentState()) },
        )

        collect(viewModel.favorite) { ThreadActivityHandler(this, 0).invoke(it) }
        collect(viewModel.events) { ThreadActivityHandler(this, 7).invoke(it) }
        collect(quickViewModel.ui) { ThreadActivityHandler(this, 8).invoke(it) }
        collect(viewModel.appendedPids) { ThreadActivityHandler(this, 9).invoke(it) }
        collect(container().forumRepository.account) { ThreadActivityHandler(this, 10).invoke(it) }
        collect(viewModel.state) { ThreadActivityHandler(this, 11).invoke(it) }
        collect(viewModel.subject) { ThreadActivityHandler(this, 12).invoke(it) }
        collect(quickViewModel.state, ::renderQuickState)
        collect(viewModel.commentState, commentComposer::render)
    }

    /**
     * Builds the QuickReplyComposer and wires each quick-reply view to it; the integer given to
     * each listener selects its action.
     */
    private fun setupQuickComposer() {
        val composer = QuickReplyComposer(
            binding,
            container().imageLoader,
            QuickComposerActions(this),
        )
        quickComposer = composer
        val quickInput = binding.quickInput
        // The input's text is not restored from view state; it is drawn from quickViewModel's
        // state in renderQuickState.
        quickInput.isSaveEnabled = false
        quickInput.onBodyChanged = { composer.onBodyChanged(it) }
        quickInput.onFocusChangeListener = QuickReplyFocusListener(0, composer)
        binding.quickImage.setOnClickListener(QuickReplyClickListener(composer, 0))
        binding.quickAttach.setOnClickListener(QuickReplyClickListener(composer, 1))
        binding.quickFullscreen.setOnClickListener { ThreadActivityValues(this, 15).invoke() }
        // Sending is allowed only after the login gate passes.
        binding.quickSend.setOnClickListener { requireQuickLogin { ThreadActivityValues(this, 12).invoke() } }
        val quickQuoteRemove = binding.quickQuoteRemove
        quickQuoteRemove.setOnClickListener(QuickReplyClickListener(composer, 4))
        val quickQuoteChip = binding.quickQuoteChip
        // 把引用移除按钮的点击区扩到整条引用标签的高度。
        require(quickQuoteRemove.parent === quickQuoteChip) { "TouchDelegate host must be the target's direct parent" }
        // Posted so the chip has been laid out; otherwise its height would still be 0. For
        // example, a button hit rect spanning 8 to 40 in a 48px chip becomes 0 to 48, with its
        // width unchanged.
        quickQuoteChip.post {
            val area = Rect()
            quickQuoteRemove.getHitRect(area)
            area.top = 0
            area.bottom = quickQuoteChip.height
            quickQuoteChip.touchDelegate = TouchDelegate(area, quickQuoteRemove)
        }
        binding.quickInputArea.setOnClickListener(QuickReplyClickListener(composer, 5))
        binding.quickUploadCancel.setOnClickListener(QuickReplyClickListener(composer, 6))
    }

    private fun confirmCommentRetry() {
        loginGate.run { viewModel.submitComment() }
    }

    /** 打开通知进来的帖子，内容加载到目标楼层后把该通知标为已读。 */
    internal fun acknowledgeOpenedNotification() {
        // Any early return leaves the notice extras in place, so a later call, for example after
        // the target post has loaded, can try again.
        val noticeId = intent.getStringExtra("notice_id") ?: return
        // Skips the work if the intent has since been replaced by one for another thread.
        if (isFinishing || intent.getStringExtra("tid") != tid) return
        val owner = intent.getStringExtra("notice_owner") ?: return
        val repository = container().forumRepository
        if (!repository.accountConfirmed) return
        // When the notice belongs to another account, nothing is marked, but the extras are still
        // removed below.
        if (repository.account.value.uid == owner) {
            // Waits until content has loaded and, if a pid was given, until that post is among the
            // loaded items.
            val content = viewModel.state.value.contentOrNull ?: return
            val pid = intent.getStringExtra("pid").orEmpty()
            if (pid.isNotBlank() && content.items.none { it.pid == pid }) return
            // Login, owner and id are checked again while holding the repository's sessionLock, so
            // the check and the mark happen under the same lock.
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
        // Removing the extras keeps repeated calls from marking the same notice twice.
        intent.removeExtra("notice_id")
        intent.removeExtra("notice_owner")
    }

    override fun onStart() {
        super.onStart()
        // Polling runs only between onStart and onStop, that is, while the screen is visible.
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
        // setIntent comes first so acknowledgeOpenedNotification below reads the new intent's
        // notice extras.
        setIntent(intent)
        if (newTid.isBlank()) return
        if (newTid != tid) {
            // The copy has its flags reset to 0, so the launch flags of the incoming intent are
            // not reused when the new instance starts.
            startActivity(Intent(intent).setFlags(0))
            finish()
            return
        }
        intent.getStringExtra("subject")?.takeIf(String::isNotBlank)?.let { binding.toolbar.title = it }
        val pid = intent.getStringExtra("pid").orEmpty()
        // slideToPost returns false only when the pid is not in the loaded list; in that case the
        // view model is asked to load it.
        if (pid.isNotBlank() && !slideToPost(pid)) viewModel.jumpToPost(pid)
        acknowledgeOpenedNotification()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong("displayedRevision", displayedRevision)
        // 保存各楼评论区当前所在页。
        if (::adapter.isInitialized) {
            outState.putBundle("commentPages", Bundle().apply {
                // Iterates over a snapshot map of the current comment pages, one int per key.
                adapter.commentPages.entries.toMap().forEach { (k, v) -> putInt(k, v) }
            })
        }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Uninitialized only when onCreate finished early on a blank tid.
        if (!::commentComposer.isInitialized) {
            super.onDestroy()
            return
        }
        // 及时摘掉评论框的 dismiss 监听并释放 binding 引用，不留对已销毁 Activity 的持有。
        val composer = commentComposer
        composer.sheet?.setOnDismissListener(null)
        composer.sheet?.dismiss()
        composer.sheet = null
        composer.binding = null
        super.onDestroy()
    }



    /**
     * Returns null before setup, when nothing is visible, or when the first visible row is the
     * footer, because getOrNull finds no post at that position.
     */
    internal fun captureListAnchor(): ListAnchor? {
        if (!::adapter.isInitialized || !::binding.isInitialized) return null
        val layout = binding.recycler.layoutManager as? LinearLayoutManager ?: return null
        val position = layout.findFirstVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION } ?: return null
        val pid = adapter.currentList.getOrNull(position)?.post?.pid ?: return null
        val view = layout.findViewByPosition(position) ?: return null
        // Measured from the padded top, as scrollToPositionWithOffset expects; for example, a post
        // scrolled 30px above the padding gives -30 and is restored to the same place.
        val offset = layout.getDecoratedTop(view) - binding.recycler.paddingTop
        return ListAnchor(pid, offset)
    }

    /**
     * Looks the post up by pid, so rows inserted or removed above it do not move the restored
     * view; if the pid is gone, nothing scrolls.
     */
    internal fun restoreListAnchor(anchor: ListAnchor?) {
        if (anchor == null) return
        val position = adapter.currentList.indexOfFirst { it.post.pid == anchor.pid }.takeIf { it >= 0 } ?: return
        (binding.recycler.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(position, anchor.offset)
    }

    /**
     * The pending pid is kept until it appears in the list, so this can be called after every list
     * update until the appended post arrives.
     */
    internal fun consumeAppendScroll() {
        val pid = pendingAppendScrollPid ?: return
        val position = adapter.currentList.indexOfFirst { it.post.pid == pid }
        if (position < 0) return
        pendingAppendScrollPid = null
        binding.recycler.smoothScrollToPosition(position)
    }

    /**
     * Returns false only when the pid is not in the current list; otherwise it either flashes at
     * once or scrolls and leaves the flash to the scroll listener.
     */
    internal fun slideToPost(pid: String, fromComment: Boolean = false): Boolean {
        val position = adapter.currentList.indexOfFirst { it.post.pid == pid }.takeIf { it >= 0 } ?: return false
        val layout = binding.recycler.layoutManager as LinearLayoutManager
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
        // Snapping to the start leaves the target's top at the padding, which matches the
        // already-at-top check above on a later call.
        val smoothScroller = object : LinearSmoothScroller(this) {
            override fun getVerticalSnapPreference(): Int = SNAP_TO_START
        }
        smoothScroller.targetPosition = position
        layout.startSmoothScroll(smoothScroller)
        return true
    }

    /** 手填楼层/页数跳转。 */
    internal fun askNavigation(floor: Boolean) {
        val content = viewModel.state.value.contentOrNull ?: return
        if (floor) {
            val (layout, input) = dialogInput(getString(R.string.forum_floor_input))
            val dialog = MaterialAlertDialogBuilder(this)
                .setTitle(R.string.forum_jump_floor)
                .setView(layout)
                .setMessage(R.string.forum_floor_note)
                .setPositiveButton(R.string.common_ok, null)
                .setNegativeButton(R.string.common_cancel, null)
                .create()
            // The positive button's listener is replaced after show, so invalid input only shows a
            // toast and the dialog stays open instead of closing by default.
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    val raw = input.text?.toString()?.trim().orEmpty()
                    // For example, "12" jumps to floor 12, while "0", "-3" or "abc" are rejected.
                    val floor = raw.toIntOrNull()
                    if (floor == null || floor < 1) {
                        toast(R.string.forum_invalid_number)
                        return@setOnClickListener
                    }
                    viewModel.jumpToFloor(floor)
                    dialog.dismiss()
                }
            }
            dialog.show()
        } else {
            // The page dialog is bounded by the thread's totalPages, and the chosen page goes to
            // ThreadActivityHandler.
            showPageJumpDialog(content.totalPages, null, getString(R.string.forum_jump_page)) { page ->
                ThreadActivityHandler(this, -1).invoke(page)
            }
        }
    }

    /**
     * Writes the quick-reply content to the stored draft for this account and mode, then opens the
     * full editor. If a different draft already exists, it asks the user first, unless
     * replaceExisting is set. A failed write shows a toast and stays here.
     */
    internal fun openReplyEditor(replaceExisting: Boolean, continueInput: Boolean) {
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
            // A blank uid means no account, so there is nowhere to store the draft.
            if (uid.isBlank()) {
                failed
            } else {
                // 草稿按账号 + 编辑模式分键保存。
                val key = uid + "_" + quick.mode.key
                // 正文里没出现的附件补成 [attach] 标签接在末尾。
                var missingTags = ""
                // For example, with attachments 7 and 9 and a message that already contains
                // [attach]7[/attach], only [attach]9[/attach] is appended; the second check keeps
                // a repeated aid from being added twice.
                for (attachment in value.attachments) {
                    val tag = "[attach]${attachment.aid}[/attach]"
                    if (!value.message.contains(tag) && !missingTags.contains(tag)) {
                        missingTags += tag
                    }
                }
                val quoted = value.quoted
                val quote = if (quoted != null) {
                    // Uses the stored plain preview when present; otherwise the quoted HTML is
                    // reduced to trimmed text.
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
                    uncertain = resultUnknown.value,
                )
                val keepsCollapsedDraft = quick.collapsedDraftKey == key
                val drafts = quick.drafts
                // An empty quick reply writes nothing and leaves the stored draft as it is, and
                // the editor still opens.
                val result: PostDraftStore.Handoff = if (!draft.hasContent) {
                    PostDraftStore.Handoff.Restore
                } else {
                    val existing = drafts.read(key)
                    // 折叠留下的草稿只有标题时沿用其标题，不算冲突。
                    val adoptSubject = keepsCollapsedDraft && !existing.hasReplyContent
                    // A non-empty stored draft counts as a conflict unless only its subject is
                    // being adopted or the caller asked to replace it.
                    if (existing.hasContent && !adoptSubject && !replaceExisting) {
                        conflict
                    } else {
                        if (adoptSubject) draft = draft.copy(subject = existing.subject)
                        // If the new draft cannot be written, the previous draft is written back
                        // and the handoff fails.
                        if (!drafts.write(key, draft, true)) {
                            drafts.write(key, existing, false)
                            failed
                        } else {
                            // The replaced attachments are those of the old draft that are missing
                            // from the new one; for example, old aids {1, 2} and new aids {2, 3}
                            // give [1].
                            val keptAids = draft.attachments.map { it.aid }.toSet()
                            PostDraftStore.Handoff.Written(
                                existing.attachments.filterTo(ArrayList()) { it.aid !in keptAids },
                            )
                        }
                    }
                }
                // Once written, the draft's attachments are dropped from the manager's unused set,
                // and the quick-reply state, uncertain flag and collapsed key are reset because
                // the content now lives in the draft.
                if (result is PostDraftStore.Handoff.Written) {
                    val manager = quick.manager
                    for (attachment in value.attachments) {
                        manager.unused.remove(attachment.aid)
                    }
                    val replaced = result.replacedAttachments
                    if (replaced.isNotEmpty()) {
                        // 被替换掉的旧草稿附件交给临时的 AttachmentManager 处理后释放。
                        val cleanup = AttachmentManager(repo) { _, _ -> }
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
        // The restore and replace buttons both go to ReplyEditorClickListener, which carries
        // continueInput and uses 0 for restore and 1 for replace.
        if (handoff == conflict) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.editor_draft_conflict_title)
                .setMessage(R.string.editor_draft_conflict_message)
                .setPositiveButton(R.string.editor_restore_draft, ReplyEditorClickListener(this, continueInput, 0))
                .setNegativeButton(R.string.editor_replace_draft, ReplyEditorClickListener(this, continueInput, 1))
                .setNeutralButton(android.R.string.cancel, null)
                .show()
            return
        }
        if (handoff == failed) {
            toast(R.string.editor_draft_write_failed)
            return
        }
        // Reached for both the Written and Restore outcomes.
        launchReplyEditor(true, continueInput)
    }

    /**
     * Draws the quick-reply bar from the latest QuickReplyState and keeps the post list's reading
     * position when the attachment strip changes.
     */
    internal fun renderQuickState(lastState: QuickReplyState) {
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
        // An anchor is captured only when a previous fingerprint exists, differs from the new one,
        // and the list has been laid out.
        val anchor = if (previous != null && previous != attachmentKey && binding.recycler.isLaidOut) {
            captureListAnchor()
        } else {
            null
        }
        previousQuickAttachmentKey = attachmentKey
        val composer = quickComposer
        composer.lastState = lastState
        val b = composer.b
        // Typing is blocked while a send is busy or when no account is logged in.
        b.quickInput.isEnabled = !lastState.busy && composer.loggedInNow
        b.quickImage.isEnabled = !lastState.uploadingOrBusy
        b.quickAttach.isEnabled = !lastState.uploadingOrBusy
        val attachments = lastState.attachments
        val uploads = lastState.uploads
        b.quickInput.render(EditorBody(lastState.message), attachments)
        val quoted = lastState.quoted
        b.quickQuoteChip.visible(quoted != null)
        val context = b.root.context
        // For example, a quote of author A on floor 5 gives the quote title followed by a space
        // and the floor text; a blank floor gives the title alone.
        val quoteLabel = if (quoted != null) {
            val title = context.getString(R.string.editor_quote_of, quoted.author)
            val floor = quoted.floor.takeIf { it.isNotBlank() }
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
        // Joins the upload summary and the resolve hint with a newline, leaving out whichever is
        // absent; the hint shows only once uploads have stopped.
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
            // Each call takes a new serial, so restores scheduled earlier see a stale serial in
            // their pre-draw callback and skip.
            val serial = ++quickAttachmentRestoreSerial
            val recycler = binding.recycler
            recycler.doOnPreDraw {
                if (serial == quickAttachmentRestoreSerial) restoreListAnchor(anchor)
            }
        }
    }

    /** 打开引用链接：同帖就地定位楼层，别的帖子交给楼层定位页。 */
    internal fun openQuotedPost(link: String) {
        // runCatching turns a link that fails to parse into a no-op.
        runCatching {
            val uri = Uri.parse(link)
            // ptid is preferred over tid; a link with neither does nothing.
            val tid = uri.getQueryParameter("ptid") ?: uri.getQueryParameter("tid") ?: return@runCatching
            val pid = uri.getQueryParameter("pid").orEmpty()
            if (tid != this.tid) {
                // Another thread opens in a new ThreadActivity, with the current toolbar title
                // passed as its subject.
                startActivity(intent(this, tid, binding.toolbar.title?.toString().orEmpty(), pid))
                return@runCatching
            }
            if (pid.isNotBlank() && !slideToPost(pid)) viewModel.jumpToPost(pid)
        }
    }

    /** 收藏菜单的动作交给 ViewModel，在当前账号下执行。 */
    internal fun runFavoriteAction(action: FavoriteAction) {
        viewModel.runFavoriteAction(action)
    }

    internal fun requireQuickLogin(onSuccess: () -> Unit) {
        loginGate.run(onSuccess)
    }

    /**
     * The editor's result comes back through replyLauncher; keepCollapsedDraft is sent as the
     * can_collapse extra.
     */
    internal fun launchReplyEditor(
        keepCollapsedDraft: Boolean,
        continueInput: Boolean,
    ) {
        val intent = Intent(this, PostEditorActivity::class.java)
            .putExtra("editor_mode", "reply").putExtra("tid", tid)
            .putExtra("can_collapse", keepCollapsedDraft)
            .putExtra("continue_input", continueInput)
        replyLauncher.launch(intent)
    }

    /** 点评详情：第 [index] 条点评连同被点评的楼层作者。 */
    private fun showCommentDetails(post: ForumPost, index: Int?) {
        // A null or out-of-range index shows nothing.
        val comment = post.comments.getOrNull(index ?: return) ?: return
        CommentDetailSheet().apply {
            arguments = bundleOf(
                "author" to comment.author,
                "avatar" to comment.avatar,
                "time" to comment.timeText,
                "message" to comment.message,
                "target_author" to post.author,
                "target_floor" to post.floor,
                "target_avatar" to post.avatar,
            )
        }.show(supportFragmentManager, "comment_details")
    }

    /** Waits for layout, then restores the saved anchor or scrolls to the target post id. */
    internal fun scrollAfterLayout(target: String?, preservePosition: Boolean, fromComment: Boolean) {
        binding.recycler.doOnPreDraw {
            // Restoring the saved edit anchor takes priority over any target.
            if (preservePosition) {
                restoreListAnchor(pendingEditAnchor)
                pendingEditAnchor = null
                return@doOnPreDraw
            }
            // When coming from a comment and the target is already loaded, it slides there
            // directly without jumping first.
            if (fromComment && !target.isNullOrBlank()) {
                val currentList = adapter.currentList
                if (currentList.isNotEmpty() && currentList.any { it.post.pid == target }) {
                    slideToPost(target)
                    return@doOnPreDraw
                }
            }

            val lm = binding.recycler.layoutManager as LinearLayoutManager
            val pid = target?.takeIf { it.isNotBlank() }
            val index = if (pid != null) {
                adapter.currentList.indexOfFirst { it.post.pid == pid }
            } else {
                -1
            }
            // Only index > 0 takes this path; a target at position 0, or one not loaded, falls
            // through to the top-of-list branch. The jump leaves the target low in the viewport,
            // and the slide on the next pre-draw brings it to the top and flashes it.
            if (index > 0) {
                val offset = binding.recycler.height - dp(binding.recycler, 64)
                lm.scrollToPositionWithOffset(index, offset)
                val recycler = binding.recycler
                recycler.doOnPreDraw { slideToPost(target.orEmpty(), fromComment) }
                return@doOnPreDraw
            }

            // With no target or an unloaded one, the list starts at the top; a later slide to an
            // unloaded pid simply returns false.
            lm.scrollToPositionWithOffset(0, 0)
            if (!target.isNullOrBlank()) {
                val recycler = binding.recycler
                recycler.doOnPreDraw { slideToPost(target, fromComment) }
            }
        }
    }

    companion object {
        fun intent(
            context: Context,
            tid: String,
            subject: String,
            pid: String = "",
            noticeOwner: String? = null,
            noticeId: String? = null,
        ): Intent = Intent(context, ThreadActivity::class.java)
            .putExtra("tid", tid)
            .putExtra("subject", subject)
            .putExtra("pid", pid)
            .apply {
                // The notice extras are added only as a pair, both non-blank, because
                // acknowledgeOpenedNotification needs both.
                if (!noticeId.isNullOrBlank() && !noticeOwner.isNullOrBlank()) {
                    putExtra("notice_id", noticeId)
                    putExtra("notice_owner", noticeOwner)
                }
            }
    }
}
