/*
 * Backs a quick-reply box for one thread: a single QuickReplyState flow holds the message, quoted
 * post, upload rows, finished attachments and the busy/uploading flags, while a separate UI flow
 * reports the latest upload, quote, submit or removal outcome. Picked URIs become upload rows, get
 * display names on the IO dispatcher, then run through the upload queue, and each finished
 * attachment is appended to the state. Submission prepares any quote, sends the reply through the
 * attachment manager and resets the whole state on success. The busy and uploading flags gate
 * later uploads and submissions until the running one ends.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.data.discuz.PostResult
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.PostDraftStore
import com.telviza.xiaoxiaoshuo8.ui.base.isPostBodyBlank
import com.telviza.xiaoxiaoshuo8.ui.base.runUploadQueue
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.AttachmentManager
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.AttachmentSource
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorAttachment
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorMode
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.UploadItem
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.UploadStatus
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The thread id is fixed per instance and is used for every quote, reply and attachment mode; the
 * context is only used to build the attachment source and the draft store.
 */
internal class QuickReplyViewModel(
    internal val repo: ForumRepository,
    context: Context,
    private val tid: String,
) : ViewModel() {

    private val source = AttachmentSource(context.applicationContext)
    /**
     * Per-attachment errors reported by the manager are only logged under the QuickReply tag; the
     * manager is disposed in onCleared.
     */
    internal val manager = AttachmentManager(repo) { aid, error -> android.util.Log.w("QuickReply", "attachment $aid", error) }
    /**
     * The same reply mode is passed to every upload and removal, so all attachments are scoped to
     * this thread.
     */
    internal val mode = EditorMode.Reply(tid)
    internal val _state = MutableStateFlow(QuickReplyState())
    val state: StateFlow<QuickReplyState> = _state.asStateFlow()
    /**
     * Drafts live in the private "post_drafts" preferences file.
     */
    internal val drafts = PostDraftStore(context.getSharedPreferences("post_drafts", Context.MODE_PRIVATE))
    /**
     * When non-null at a successful submit, the draft under this key is cleared if it holds no
     * reply content, and the key is reset to null.
     */
    internal var collapsedDraftKey: String? = null

    private val _ui = MutableStateFlow<QuickReplyUi>(QuickReplyUi.Idle)

    /** 最近一次回复结果的 UI 状态，屏幕端观察以驱动反馈。详见 [QuickReplyUi]。 */
    val ui: StateFlow<QuickReplyUi> = _ui.asStateFlow()

    /**
     * 最近一次提交是否"结果未知"：`post_result_unknown` 或非站点错误时置位，
     * 此时回复可能已发出。下次提交成功时清。
     */
    internal val _resultUnknown = MutableStateFlow(false)
    val resultUnknown: StateFlow<Boolean> = _resultUnknown.asStateFlow()

    /**
     * Holds the coroutine from the most recent startUploads call; each call replaces it.
     */
    internal var uploadJob: Job? = null

    /**
     * 清掉一条已就绪的发送结果并回到 [QuickReplyUi.Idle]。
     * 不清 [resultUnknown]。
     */
    fun consumeResult() {
        // Only terminal outcomes are cleared, so an Uploading or Submitting indicator is never
        // dropped by this call.
        if (_ui.value is QuickReplyUi.Done || _ui.value is QuickReplyUi.Failed) {
            _ui.value = QuickReplyUi.Idle
        }
    }

    override fun onCleared() {
        manager.dispose()
    }

    /** Opens the thread's image picker; its result comes back to [upload] as images. */
    fun openImagePicker(picker: ActivityResultLauncher<String>) = picker.launch("image/*")

    /** Opens the thread's file picker; the files it returns are uploaded as attachments by [upload]. */
    fun uploadAttachments(picker: ActivityResultLauncher<String>) = picker.launch("*/*")

    /**
     * Empty picks are ignored, as are picks made while an upload or other operation is running.
     */
    fun upload(uris: List<Uri>, isImage: Boolean) {
        if (uris.isEmpty()) return
        if (_state.value.uploadingOrBusy) return
        // Each row gets a random id and a placeholder name numbered by position, so three URIs get
        // suffixes 1, 2 and 3 until real names are resolved.
        val items = uris.mapIndexed { index, uri ->
            UploadItem(UUID.randomUUID().toString(), uri.toString(), isImage, "\u9644\u4ef6 ${index + 1}")
        }
        // Rows are appended first so startUploads can then replace them by id.
        _state.update { it.copy(uploads = it.uploads + items) }
        startUploads(items)
    }

    fun startUploads(items: List<UploadItem>) {
        // Rows whose id matches an item are replaced in place; a retried row therefore keeps its
        // position with its reset status.
        _state.update { current ->
            current.copy(
                uploads = current.uploads.map { upload -> items.firstOrNull { it.id == upload.id } ?: upload },
                uploading = true,
            )
        }
        _ui.value = QuickReplyUi.Uploading
        uploadJob = viewModelScope.launch {
            try {
                // 用来源里的显示名替换占位文件名
                val named = withContext(Dispatchers.IO) {
                    // Falls back to the placeholder name when the source reports no display name.
                    items.map { item ->
                        val name = source.displayName(Uri.parse(item.uri)) ?: item.filename
                        item.copy(filename = name)
                    }
                }
                _state.update { current ->
                    current.copy(
                        uploads = current.uploads.map { upload -> named.firstOrNull { it.id == upload.id } ?: upload },
                    )
                }
                // Each successful upload is appended to attachments as soon as it finishes, and
                // the queue's status callbacks apply their transform only to the row with the
                // matching id.
                runUploadQueue(
                    named,
                    { item ->
                        manager.upload({ source.prepare(Uri.parse(item.uri)) }, mode).also { attachment ->
                            _state.update { current -> current.copy(attachments = current.attachments + attachment) }
                        }
                    },
                    { id, transform ->
                        _state.update { current ->
                            current.copy(uploads = current.uploads.map { if (it.id == id) it.transform() else it })
                        }
                    },
                )
            } finally {
                // 未完成的上传一律标记为已取消
                _state.update { current ->
                    current.copy(
                        uploads = current.uploads.map {
                            // The finally block also runs on cancellation or failure, so any row
                            // still Waiting or Uploading becomes Cancelled and the uploading flag
                            // is always cleared.
                            if (it.status == UploadStatus.Waiting || it.status == UploadStatus.Uploading) {
                                it.copy(status = UploadStatus.Cancelled)
                            } else {
                                it
                            }
                        },
                        uploading = false,
                    )
                }
                _ui.value = QuickReplyUi.Idle
            }
        }
    }

    fun setMessage(message: String) = _state.update { it.copy(message = message) }

    fun submitConfirmed() {
        val draft = _state.value
        // The state is captured here, so edits made while the request runs are not part of this
        // submission.
        if (draft.uploadingOrBusy || draft.unresolvedUploads) return
        // Guards against a second submit while one is in flight.
        if (_ui.value == QuickReplyUi.Submitting) return
        // A blank body fails locally with the site's empty-message code, without any network call.
        if (isPostBodyBlank(draft.composedMessage.trim())) {
            _ui.value = QuickReplyUi.Failed(AppError.Site("post_sm_isnull"))
            return
        }
        _ui.value = QuickReplyUi.Submitting
        // Setting busy also blocks new uploads until the submit ends.
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                val quote = draft.quoted?.let { quoted ->
                    repo.prepareReplyQuote(tid, quoted.pid, quoted.bbcode, quoted.serverQuote)
                }
                // On success resultUnknown is cleared and the whole state is reset, dropping
                // message, quote, uploads and attachments.
                val result: PostResult = manager.submit {
                    repo.reply(tid, draft.composedMessage, quote, draft.attachments)
                }
                _resultUnknown.value = false
                collapsedDraftKey?.let { key ->
                    if (!drafts.read(key).hasReplyContent) {
                        drafts.clear(key)
                    }
                }
                collapsedDraftKey = null
                _state.value = QuickReplyState()
                _ui.value = QuickReplyUi.Done(result.pid, result.moderated)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine ends rather than being reported as a
                // failed post.
                throw cancelled
            } catch (throwable: Throwable) {
                val error = throwable.toAppException().error
                // 只有明确的站点拒绝才算确定失败，其余都可能已发出
                _resultUnknown.value = error !is AppError.Site || error.message == "post_result_unknown"
                // Only busy is cleared, so the draft stays intact for a retry.
                _state.update { it.copy(busy = false) }
                _ui.value = QuickReplyUi.Failed(error)
            }
        }
    }

    fun quote(quote: QuickQuote) {
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                // The quote is fetched with an empty bbcode and no server quote; getValue throws
                // when either notice field is missing, which ends in Failed.
                val prepared = repo.prepareReplyQuote(tid, quote.pid, "", null)
                _state.update {
                    it.copy(
                        quoted = quote.copy(
                            bbcode = prepared.fields.getValue("noticetrimstr") + "\n\n",
                            authorMessage = prepared.fields.getValue("noticeauthormsg"),
                            serverQuote = prepared,
                        ),
                    )
                }
                _ui.value = QuickReplyUi.Idle
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                // Only Exception is caught here, unlike submit and remove, which catch every
                // Throwable.
                _ui.value = QuickReplyUi.Failed(exception.toAppException().error)
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Drops the row locally only; no server call is made and finished attachments are untouched.
     */
    fun removeUpload(id: String) = _state.update { it.copy(uploads = it.uploads.filterNot { item -> item.id == id }) }

    fun retryUpload(id: String) {
        // Only rows marked retryable are restarted, and nothing happens while another operation is
        // running.
        val item = _state.value.uploads.firstOrNull { it.id == id && it.retryable } ?: return
        if (_state.value.uploadingOrBusy) return
        startUploads(listOf(item.copy(status = UploadStatus.Waiting, error = null)))
    }

    fun removeAttachment(attachment: EditorAttachment) = remove(attachment)

    /**
     * The server-side removal runs first; if it throws, local state stays as it was and the error
     * is shown.
     */
    fun remove(attachment: EditorAttachment) {
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                manager.remove(mode, attachment)
                _state.update {
                    it.copy(
                        attachments = it.attachments - attachment,
                        uploads = it.uploads.filterNot { item -> item.aid == attachment.aid },
                        message = it.message.replace("[attach]${attachment.aid}[/attach]", ""),
                    )
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (throwable: Throwable) {
                _ui.value = QuickReplyUi.Failed(throwable.toAppException().error)
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }
}
