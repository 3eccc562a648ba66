package com.telviza.xiaoxiaoshuo8.ui.img

import android.graphics.Bitmap

import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzReplyQuote
import com.telviza.xiaoxiaoshuo8.data.discuz.PostForm
import com.telviza.xiaoxiaoshuo8.data.discuz.PostResult
import com.telviza.xiaoxiaoshuo8.ui.base.composeAttachments
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.DraftQuote
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorAttachment
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorMode
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorState
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.PostEditorViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class LoadBitmapTask(
    private val loader: ImageLoader,
    private val fetchAndDecode: suspend (url: String, budget: ImageLoader.Budget) -> Bitmap?,
    private val submitPostBody: suspend () -> PostResult,
) {
    suspend fun loadCached(
        memoryKey: String,
        url: String,
        budget: ImageLoader.Budget
    ): Bitmap? {
        // A memory hit returns at once, so fetchAndDecode runs only on a miss.
        loader.memory[memoryKey]?.let { return it }
        val bitmap = fetchAndDecode(url, budget)
        // A null decode is not cached, so the next call for this key fetches again.
        if (bitmap != null) loader.memory.put(memoryKey, bitmap)
        return bitmap
    }

    suspend fun submit(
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
                // Reply attaches composed attachment markup to the body and trims both subject and
                // body; NewThread sends message unchanged.
                repo.submitPost(PostForm(mode.id, false, subject.trim(), composed, uploaded, quote))
            }

            is EditorMode.NewThread ->
                repo.submitPost(PostForm(mode.id, true, subject.trim(), message, uploaded))

            is EditorMode.Edit -> {
                // Edit mode requires the loaded original post; without it this throws
                // IllegalStateException.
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

    suspend fun submitDraft(
        model: PostEditorViewModel,
        state: EditorState,
        message: String
    ) {
        // The draft must belong to the currently signed-in account
        if (model.draftUid != model.repo.account.value.uid) throw AppException(AppError.Parse)
        val manager = model.manager
        val mode = model.mode
        // Only a reply with a draft quote asks the server for a fresh quote; other modes submit
        // without one.
        val quote = if (mode is EditorMode.Reply) {
            val placeholder = model.draftQuote
            if (placeholder == null) null
            else model.repo.prepareReplyQuote(mode.id, placeholder.pid, placeholder.bbcode, placeholder.serverQuote)
        } else null
        if (quote != null) {
            val placeholder = model.draftQuote
            // The draft quote takes the server's notice text, author message and pid, but keeps
            // author, floor and avatar from the draft. getValue throws if either notice field is
            // absent.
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
        // submitPostBody runs on the IO dispatcher and finishes before the form is submitted.
        withContext(Dispatchers.IO) {
            submitPostBody()
        }
        // Non-cancellable, so a submission that has started still completes and its result is
        // recorded.
        val result = withContext(NonCancellable) { manager.submit { submit(state, model, quote, message) } }
        // The saved draft is cleared only after submit returns; if it throws, the draft is kept.
        model.draftKey()?.let(model.drafts::clear)
        model._state.update { it.copy(result = result) }
    }
}
