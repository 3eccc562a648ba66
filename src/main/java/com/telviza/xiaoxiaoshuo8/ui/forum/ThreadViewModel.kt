package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

class ThreadViewModel(
    private val repo: ForumRepository,
    private val tid: String,
) : ViewModel() {
    private var pendingCommentPid: String? = null

    fun submitComment(
        target: CommentTarget,
        message: String,
    ) {
        viewModelScope.launch {
            try {
                repo.addComment(tid, target.pid, message)
                // Recorded only after the server accepted the comment, before refresh() reloads
                // the thread.
                pendingCommentPid = target.pid
                setCommentState(CommentState())
                _events.emit(ThreadEvent.Message(R.string.forum_comment_added))
                refresh()
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so the coroutine stops when the scope ends, instead of
                // being shown as a failed comment.
                throw cause
            } catch (cause: Throwable) {
                // Only the phase changes; the rest of the comment state is kept.
                setCommentState(_commentState.value.copy(phase = CommentPhase.Failed(cause.toAppException().error)))
            }
        }
    }
}
