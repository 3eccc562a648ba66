/*
 * Holds the editor state for new threads, replies and post edits, and drives loading, draft
 * saving, attachment uploads and submission. Construction waits for the repository account to
 * become ready. It then either fetches the post being edited or restores a draft stored per
 * account and per mode in shared preferences, and publishes the result as an EditorState through a
 * StateFlow. User actions pass through operation(), which refuses to start while busy, not ready
 * or after a result; runOperation records any error and clears the operation name afterwards.
 * Uploads run as a queue, and each finished inline image replaces its placeholder character in the
 * body. Submission writes an uncertain flag to the draft first, submits under NonCancellable, and
 * clears the draft on success.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.data.discuz.EditablePost
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzReplyQuote
import com.telviza.xiaoxiaoshuo8.data.discuz.PostForm
import com.telviza.xiaoxiaoshuo8.data.discuz.PostResult
import com.telviza.xiaoxiaoshuo8.ui.base.composeAttachments
import com.telviza.xiaoxiaoshuo8.ui.base.isPostBodyBlank
import com.telviza.xiaoxiaoshuo8.ui.base.runUploadQueue
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The quote parameters only take effect when quote is non-blank. They seed draftQuote and the
 * quote header of the first state, shown before any draft is restored.
 */
class PostEditorViewModel(
    internal val repo: ForumRepository,
    context: Context,
    internal val mode: EditorMode,
    quote: String?,
    quoteAuthor: String?,
    quotePreview: String?,
    quotePid: String?,
    quoteFloor: String?,
    quoteAvatar: String?,
) : ViewModel() {
    /**
     * Besides PostDraftStore, runOperation and submitDraft write a "<key>_uncertain" boolean
     * straight into these preferences, and init checks for a "<key>_quote" entry.
     */
    private val prefs = context.getSharedPreferences("post_drafts", Context.MODE_PRIVATE)
    internal val drafts = PostDraftStore(prefs)
    /**
     * Null when no quote text was passed. Missing metadata becomes empty strings. serverQuote
     * stays null until submitDraft swaps in the quote that the repository prepared.
     */
    internal var draftQuote = if (quote.isNullOrBlank()) null else DraftQuote(
        bbcode = quote,
        author = quoteAuthor.orEmpty(),
        preview = quotePreview.orEmpty(),
        pid = quotePid.orEmpty(),
        floor = quoteFloor.orEmpty(),
        avatar = quoteAvatar.orEmpty(),
        serverQuote = null,
    )
    /**
     * Lazy, so the source is only built when the first upload or retry resolves a URI.
     */
    private val source by lazy { AttachmentSource(context) }
    /**
     * The per-attachment error callback only logs, tagged with the attachment id.
     */
    internal val manager = AttachmentManager(repo) { aid, error -> android.util.Log.w("PostEditor", "attachment $aid", error) }
    /**
     * Until the account is ready, the state carries only the quote header fields passed in.
     */
    internal val _state = MutableStateFlow(
        EditorState(
            quoteAuthor = quoteAuthor.orEmpty(),
            quotePreview = quotePreview.orEmpty(),
            quoteAvatar = quoteAvatar.orEmpty(),
        )
    )
    val state = _state.asStateFlow()

    /**
     * Set only by a successful Edit load; the Edit branch of submit requires it through
     * checkNotNull.
     */
    internal var original: EditablePost? = null
    /**
     * Holds the most recently launched operation or upload job so discard and cancelSubmit can
     * cancel it; each new launch overwrites it.
     */
    var operationJob: Job? = null

    /** 草稿已交给快速回复后置 true，之后不再保存草稿。 */
    var handedOffToQuick = false
    /**
     * Set by discard(). It is checked after the suspending loads so a discarded editor restores
     * nothing, and it turns saveDraft into a no-op that reports success.
     */
    var discarded = false

    /** 草稿归属的登录 uid；为空时不保存草稿。 */
    @Volatile
    internal var draftUid: String? = null

    /**
     * Example: uid "123" with mode key k gives "123_k". A null draftUid yields null, and no draft
     * is read or written.
     */
    fun draftKey(): String? = draftUid?.let { "${it}_${mode.key}" }

    init {
        viewModelScope.launch {
            // Suspends until accountReady first emits true, so the uid read below belongs to the
            // settled account.
            repo.accountReady.filter { it }.first()
            if (discarded) return@launch
            val uid = repo.account.value.uid
            val key = "${uid}_${mode.key}"
            // A blank uid leaves drafts disabled. In Edit mode, loadOriginal sets draftUid again
            // and also treats "0" as no account.
            draftUid = uid.ifBlank { null }
            if (mode is EditorMode.Edit) {
                loadOriginal()
            } else {
                val draft = drafts.read(key)
                // The quote passed in is used only when the stored draft has no content and no
                // saved quote entry. Otherwise the draft's own quote wins, even when it is null.
                val fallbackQuote = if (!draft.hasContent && !drafts.prefs.contains("${key}_quote")) {
                    draftQuote
                } else {
                    draft.quote
                }
                draftQuote = fallbackQuote
                val body = EditorBody(draft.message)
                _state.value = EditorState(
                    subject = draft.subject,
                    body = body,
                    attachments = draft.attachments,
                    uncertain = draft.uncertain,
                    restoring = false,
                    subjectEditable = true,
                    subjectRequired = mode is EditorMode.NewThread,
                    quoteAuthor = fallbackQuote?.author.orEmpty(),
                    quotePreview = fallbackQuote?.preview.orEmpty(),
                    quoteAvatar = fallbackQuote?.avatar.orEmpty(),
                )
                // The manager receives the restored attachments only after the state already holds
                // them.
                manager.restore(_state.value.attachments)
            }
        }
    }

    /**
     * On success this replaces the whole state, which drops the quote header, and marks the
     * fetched attachments as existing. On failure the current fields are kept and loadFailed is
     * set, which stops saveDraft from overwriting the stored draft.
     */
    private suspend fun loadOriginal() {
        val edit = mode as EditorMode.Edit
        try {
            val post = repo.fetchEditablePost(edit.id, edit.pid)
            if (discarded) return
            // Example: uid "0" or "" leaves draftUid null, so drafts are neither saved nor
            // accepted by submitDraft.
            draftUid = repo.account.value.uid.takeUnless { it == "0" || it.isBlank() }
            original = post
            // Edits carry no quote, so composedMessage prepends nothing.
            draftQuote = null
            val attachments = post.attachments.map {
                // existing = true means remove() drops these without calling the manager, and
                // submit leaves them out of the uploaded aid list.
                EditorAttachment(aid = it.aid, filename = it.filename, isImage = it.image, remoteUrl = it.url, existing = true)
            }
            _state.value = EditorState(
                subject = post.subject,
                body = EditorBody(post.message),
                attachments = attachments,
                uncertain = false,
                restoring = false,
                subjectEditable = post.subjectEditable,
                subjectRequired = post.firstPost && post.subjectEditable,
            )
            manager.restore(attachments)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _state.update {
                it.copy(
                    error = error.toAppException().error,
                    restoring = false,
                    loadFailed = true,
                )
            }
        }
    }

    /**
     * Does nothing outside Edit mode.
     */
    fun retryLoad() {
        if (mode is EditorMode.Edit) viewModelScope.launch { loadOriginal() }
    }

    /**
     * Returns the action's value, or null once the failure has been written into the state.
     */
    private suspend fun <T> runOperation(name: String, action: suspend () -> T): T? {
        _state.update { it.copy(operation = name, error = null) }
        return try {
            action()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val appError = error.toAppException().error
            // 提交结果未知时，草稿标记为不确定，避免重复提交
            val uncertain = name == "submit" &&
                (appError !is AppError.Site || appError.message == "post_result_unknown")
            if (name == "submit") {
                withContext(Dispatchers.IO) {
                    val key = draftKey()
                    if (key != null) {
                        // commit() writes synchronously, which is why this runs on the IO
                        // dispatcher before the state update.
                        prefs.edit().putBoolean("${key}_uncertain", uncertain).commit()
                    }
                }
            }
            _state.update {
                it.copy(error = appError, uncertain = uncertain)
            }
            null
        } finally {
            // Runs on success, failure and cancellation alike, so the operation name never stays
            // set.
            _state.update { it.copy(operation = null) }
        }
    }

    /**
     * The quote's BBCode goes in front of the body as composed with its attachments.
     */
    fun composedMessage(state: EditorState): String {
        val quote = draftQuote?.bbcode.orEmpty()
        return quote + composeAttachments(state.body.content, state.attachments)
    }

    override fun onCleared() {
        val current = _state.value
        // Returns early, leaving attachments undisposed, while the editor is neither discarded nor
        // finished, except for an Edit that is not uncertain. Example: an unsent new thread keeps
        // everything; an unsent, certain Edit disposes and clears its draft; an uncertain Edit
        // keeps both.
        if (!discarded && current.result == null && (mode !is EditorMode.Edit || current.uncertain)) return
        manager.dispose()
        if (mode is EditorMode.Edit) {
            draftKey()?.let { drafts.clear(it) }
        }
    }

    /**
     * Uses the same guard as uploadAttachments. The name is set before launch so the state shows
     * the operation at once, and runOperation sets it again.
     */
    fun operation(name: String, action: suspend () -> Unit) {
        val current = _state.value
        if (current.busy || !current.inputReady || current.result != null) return
        _state.update {
            it.copy(
                operation = name,
                error = null,
            )
        }
        operationJob = viewModelScope.launch { runOperation(name, action) }
    }

    /**
     * Toggles only while input is ready.
     */
    fun preview() {
        if (_state.value.inputReady) _state.update { it.copy(preview = !it.preview) }
    }

    /**
     * Passed to runUploadQueue so the queue can change one upload card by id.
     */
    private fun updateUpload(id: String, transform: UploadItem.() -> UploadItem) {
        _state.update { state ->
            state.copy(uploads = state.uploads.map { if (it.id == id) transform(it) else it })
        }
    }

    /** 上传完成：附件加入列表；内嵌图片的占位符换成 [attachimg]。 */
    private fun attach(item: UploadItem, attachment: EditorAttachment) {
        // Swaps the one placeholder character at the pending image's position for an attachimg
        // tag. Non-inline uploads have no pending entry and leave the body unchanged.
        _state.update { state ->
            val pending = state.body.pendingImages.firstOrNull { it.id == item.id }
            val body = pending?.let { state.body.edit(it.position, 1, "[attachimg]${attachment.aid}[/attachimg]") } ?: state.body
            state.copy(body = body, attachments = state.attachments + attachment)
        }
    }

    /**
     * Plain attachment upload with no inline placeholders.
     */
    fun upload(uris: List<Uri>) = uploadAttachments(uris)

    fun remove(attachment: EditorAttachment) {
        // Attachments that already exist on the post are only dropped from the list: no manager
        // call, no draft save.
        if (attachment.existing) {
            _state.update { it.copy(attachments = it.attachments - attachment) }
            return
        }
        operation("delete") {
            manager.remove(mode, attachment)
            // Its upload card and every [attach] tag of it in the body go with it.
            val tag = "[attach]${attachment.aid}[/attach]"
            _state.update {
                it.copy(
                    attachments = it.attachments - attachment,
                    uploads = it.uploads.filterNot { item -> item.aid == attachment.aid },
                    body = generateSequence(it.body) { body -> body.text.indexOf(tag).takeIf { at -> at >= 0 }?.let { at -> body.edit(at, tag.length, "") } }.last(),
                )
            }
            // Persists the changed body and list once the server-side removal has succeeded.
            saveDraft(false)
        }
    }

    fun retryUpload(id: String) {
        // Only cards marked retryable are restarted; they go back to Waiting with their error
        // cleared.
        val item = _state.value.uploads.firstOrNull { it.id == id && it.retryable } ?: return
        if (_state.value.busy) return
        startUploads(listOf(item.copy(status = UploadStatus.Waiting, error = null)))
    }

    fun removeUpload(id: String) {
        // Also deletes the card's placeholder character if it is still pending in the body.
        _state.update { state ->
            state.copy(uploads = state.uploads.filterNot { it.id == id }, body = state.body.pendingImages.firstOrNull { it.id == id }
                ?.let { state.body.edit(it.position, 1, "") } ?: state.body)
        }
    }

    fun cancelSubmit() {
        // Cancels only an upload run. The finally block in startUploads then marks unfinished
        // cards Cancelled.
        if (_state.value.operation == "upload") operationJob?.cancel()
    }

    /**
     * Saves the draft on every subject change; editBody does not save.
     */
    fun editSubject(subject: String) {
        val current = _state.value
        if (!current.inputReady || !current.subjectEditable) return
        _state.update { it.copy(subject = subject) }
        saveDraft(false)
    }

    fun editBody(body: EditorBody) {
        if (_state.value.body != body) _state.update { it.copy(body = body) }
    }

    /** 正文获得焦点后，新帖之外的标题不再自动展开。 */
    fun lockSubject() = Unit

    /**
     * The flag is set first so any save or restore still in flight sees it before the draft is
     * cleared.
     */
    fun discard() {
        discarded = true
        operationJob?.cancel()
        draftKey()?.let { drafts.clear(it) }
    }

    suspend fun loadPost() = loadOriginal()

    /**
     * Returns true when there is deliberately nothing to write, false when there is no draft key,
     * and otherwise the store's write result. A draft saved while submit runs is marked uncertain.
     */
    fun saveDraft(commit: Boolean): Boolean {
        if (discarded || handedOffToQuick || _state.value.result != null) return true
        val key = draftKey() ?: return false
        val current = _state.value
        if (current.restoring || current.loadFailed) return true
        val draft = PostDraft(
            subject = current.subject,
            message = current.body.content,
            attachments = current.attachments,
            quote = draftQuote,
            uncertain = current.uncertain || current.operation == "submit",
        )
        return drafts.write(key, draft, commit)
    }

    fun startUploads(items: List<UploadItem>) {
        // Only replaces cards already in the list by id (uploadAttachments appends new ones
        // beforehand, and retries reuse theirs), and marks the state as uploading.
        _state.update { state ->
            state.copy(uploads = state.uploads.map { item -> items.firstOrNull { it.id == item.id } ?: item }, operation = "upload", error = null)
        }
        operationJob = viewModelScope.launch {
            try {
                val resolvedItems = withContext(Dispatchers.IO) {
                    // Display names are resolved on IO; a null name keeps the numbered placeholder
                    // filename.
                    items.map { item -> item.copy(filename = source.displayName(Uri.parse(item.uri)) ?: item.filename) }
                }
                _state.update { state ->
                    state.copy(uploads = state.uploads.map { item -> resolvedItems.firstOrNull { it.id == item.id } ?: item })
                }
                // Each item is prepared from its URI, uploaded through the manager, and attached
                // as soon as it finishes.
                runUploadQueue(
                    resolvedItems,
                    { item -> manager.upload({ source.prepare(Uri.parse(item.uri)) }, mode).also { attach(item, it) } },
                    ::updateUpload,
                )
            } finally {
                // 未完成的上传在结束时标记为已取消
                _state.update { state ->
                    state.copy(
                        uploads = state.uploads.map { item ->
                            if (item.status == UploadStatus.Waiting || item.status == UploadStatus.Uploading) {
                                // Cards still waiting or uploading when the queue ends, including
                                // after cancellation, become Cancelled.
                                item.copy(status = UploadStatus.Cancelled)
                            } else item
                        },
                        operation = null,
                    )
                }
                // Saves after every run so attachments that finished before a cancel are kept in
                // the draft.
                saveDraft(false)
            }
        }
    }

    fun uploadAttachments(uris: List<Uri>, insertAt: Int? = null) {
        if (uris.isEmpty()) return
        val current = _state.value
        if (current.busy || !current.inputReady || current.result != null) return

        // A non-null insertAt means the URIs are inline images that get body placeholders.
        val inlineMode = insertAt != null
        // Example: three URIs get the names "附件 1" to "附件 3" until their real names are resolved.
        val items = uris.mapIndexed { index, uri ->
            UploadItem(
                id = UUID.randomUUID().toString(),
                uri = uri.toString(),
                image = inlineMode,
                filename = "附件 ${index + 1}",
            )
        }

        _state.update { state ->
            val newBody: EditorBody
            var body = state.body
            val newUploads: List<UploadItem>
            val uploads = state.uploads + items
            newBody = if (insertAt != null) {
                // 内嵌图片先以占位符插入正文，上传完成后再替换
                val position = insertAt.coerceIn(0, body.text.length)
                val ids = items.map { item -> item.id }
                body = body.edit(position, 0, "\uFFFC".repeat(ids.size))
                val pending = ids.mapIndexed { index, id ->
                    EditorBody.PendingImage(id, position + index)
                }
                EditorBody(body.text, body.pendingImages + pending)
            } else {
                body
            }
            newUploads = uploads
            state.copy(body = newBody, uploads = newUploads)
        }

        startUploads(items)
    }

    fun submit() {
        val current = _state.value
        // An uncertain state blocks resubmitting until the flag is cleared.
        if (current.busy || !current.inputReady ||
            current.unresolvedUploads || current.result != null || current.uncertain
        ) return
        val message = composedMessage(current).trim()
        val problem = when {
            isPostBodyBlank(message) -> "post_sm_isnull"
            current.subjectRequired && current.subject.isBlank() -> "post_subject_isnull"
            // Characters above code 127 count as two. Example: 40 CJK characters total 80 and
            // pass; 41 total 82 and fail. This is only checked when the subject is editable.
            current.subjectEditable && current.subject.sumOf { if (it.code > 127) 2 else 1.toInt() } > 80 ->
                "post_subject_toolong"
            else -> null
        }
        if (problem != null) {
            _state.update {
                it.copy(
                    error = AppError.Site(problem),
                )
            }
            return
        }
        operation("submit") {
            submitDraft(this, current, message)
        }
    }

    /**
     * Reply recomposes the body without the draft quote's BBCode and sends the prepared quote
     * separately. NewThread sends the trimmed message. Edit sends the untrimmed composed message
     * and subject under the original post's tid.
     */
    private suspend fun submit(
        state: EditorState,
        model: PostEditorViewModel,
        quote: DiscuzReplyQuote?,
        message: String
    ): PostResult {
        // Only newly uploaded attachments are sent with the form
        val uploaded = state.attachments.filterNot(EditorAttachment::existing).map { it.aid }
        val mode = model.mode
        val subject = state.subject
        val repo = model.repo
        return when (mode) {
            is EditorMode.Reply -> {
                val composed =
                    composeAttachments(state.body.content, state.attachments).trim()
                repo.submitPost(PostForm(mode.id, false, subject.trim(), composed, uploaded, quote))
            }

            is EditorMode.NewThread ->
                repo.submitPost(PostForm(mode.id, true, subject.trim(), message, uploaded))

            is EditorMode.Edit -> {
                val original = checkNotNull(model.original)
                val composed = model.composedMessage(state)
                repo.submitPost(
                    PostForm(
                        original.tid,
                        false,
                        state.subject,
                        composed,
                        uploaded,
                        editOriginal = original
                    )
                )
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }

    private suspend fun submitDraft(
        model: PostEditorViewModel,
        state: EditorState,
        message: String
    ) {
        // The draft must belong to the currently signed-in account
        if (model.draftUid != model.repo.account.value.uid) throw AppException(AppError.Parse)
        val manager = model.manager
        val mode = model.mode
        // A quote is prepared only for replies that carry a draft quote.
        val quote = if (mode is EditorMode.Reply) {
            val placeholder = model.draftQuote
            if (placeholder == null) null
            else model.repo.prepareReplyQuote(mode.id, placeholder.pid, placeholder.bbcode, placeholder.serverQuote)
        } else null
        if (quote != null) {
            val placeholder = model.draftQuote
            // Replaces the draft quote with the server's text and notice, so a retry or saved
            // draft reuses the prepared quote.
            model.draftQuote = placeholder?.let {
                DraftQuote(
                    quote.fields.getValue("noticetrimstr") + "\n\n",
                    it.author,
                    quote.fields.getValue("noticeauthormsg"),
                    quote.pid, it.floor, it.avatar, quote
                )
            }
            model._state.update { it.copy(quoteNotice = quote.fields.getValue("noticeauthormsg")) }
        }
        // The uncertain flag is written on the IO dispatcher before the form is submitted.
        withContext(Dispatchers.IO) {
            val key = draftKey() ?: throw AppException(AppError.Parse)
            // A failed commit aborts before sending. Because the error is a Site error with a
            // different message, runOperation marks the draft as not uncertain.
            if (!prefs.edit().putBoolean("${key}_uncertain", true).commit()) {
                throw AppException(AppError.Site("draft_write_failed"))
            }
        }
        // NonCancellable keeps a cancel from interrupting the submission once it has started.
        val result = withContext(NonCancellable) { manager.submit { submit(state, model, quote, message) } }
        // A non-null result then blocks further operations and draft saves.
        model.draftKey()?.let(model.drafts::clear)
        model._state.update { it.copy(result = result, uncertain = false) }
    }

    companion object {
        /** 编辑器的 quote 参数只在回复时由调用方带入；这里不带。 */
        fun factory(repo: ForumRepository, context: Context, mode: EditorMode): ViewModelProvider.Factory =
            Factory(repo, context, mode, null, null, null, null, null, null)
    }

    class Factory(
        private val repo: ForumRepository,
        private val context: Context,
        private val mode: EditorMode,
        private val quote: String?,
        private val quoteAuthor: String?,
        private val quotePreview: String?,
        private val quotePid: String?,
        private val quoteFloor: String?,
        private val quoteAvatar: String?,
    ) : ViewModelProvider.Factory {
        /**
         * create ignores modelClass and always builds a PostEditorViewModel. It passes the
         * application context, so the view model keeps no screen-level context.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PostEditorViewModel(
                repo = repo,
                context = context.applicationContext,
                mode = mode,
                quote = quote,
                quoteAuthor = quoteAuthor,
                quotePreview = quotePreview,
                quotePid = quotePid,
                quoteFloor = quoteFloor,
                quoteAvatar = quoteAvatar,
            ) as T
        }
    }
}
