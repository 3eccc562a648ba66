package androidx.appcompat.widget

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.ui.base.UiState.Empty
import com.telviza.xiaoxiaoshuo8.ui.forum.DownloadHistoryActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.ForumListActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.ForumListMode
import com.telviza.xiaoxiaoshuo8.ui.forum.PostEditorActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichBodyView
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichDocument
import com.telviza.xiaoxiaoshuo8.ui.search.SearchActivity
import kotlinx.coroutines.flow.update

/**
 * classId selects the branch, and target must be the type that branch casts to, or the cast throws
 * ClassCastException.
 */
class `SearchView$10`(val target: KeyEvent.Callback, val classId: Int) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        when (classId) {
            0 -> return
            1 -> {
                val adapter = target as DownloadHistoryActivity
                adapter.render()
                (adapter.binding.captchaInputLayout as RecyclerView).scrollToPosition(0)
            }
            2 -> {
                val adapter2 = target as ForumListActivity
                // Null or whitespace-only text counts as blank and resets the search; otherwise
                // the current state is only re-rendered.
                if (s?.isBlank() ?: true) {
                    val viewModel = adapter2.viewModel
                    if (viewModel._mode.value == ForumListMode.Search) {
                        viewModel.loadJob?.cancel()
                        // Cancelling the load and bumping the generation together means any load
                        // started earlier carries an older generation than the current one.
                        viewModel.loadGeneration += 1L
                        viewModel.keyword = ""
                        viewModel._state.value = Empty()
                    }
                }
                adapter2.renderState(adapter2.viewModel.state.value)
            }
            3 -> {
                val adapter3 = target as PostEditorActivity
                // Text written while the activity is rendering is not taken as user input, so it
                // neither updates the subject nor saves a draft.
                if (!adapter3.rendering) {
                    val viewModel2 = adapter3.viewModel
                    val text = s.toString()
                    // The subject changes only while input is ready and the subject is editable;
                    // other edits are dropped.
                    if (viewModel2._state.value.inputReady && viewModel2._state.value.subjectEditable) {
                        viewModel2._state.update {
                            it.copy(
                                subject = text,
                                failureGuidance = null,
                            )
                        }
                        viewModel2.saveDraft(false)
                    }
                }
            }
            4 -> {
                val adapter4 = target as RichBodyView
                // Set in beforeTextChanged and cleared here, so changing is true only while an
                // edit is in progress.
                adapter4.changing = false
                if (!adapter4.applying) {
                    adapter4.decorate()
                    adapter4.onFormatChanged?.invoke()
                }
            }
            5 -> {
                val adapter5 = target as SearchActivity
                // Same blank-text reset as the forum search, using this view model's job and
                // generation.
                if (s?.isBlank() ?: true) {
                    val viewModel3 = adapter5.viewModel
                    viewModel3.job?.cancel()
                    viewModel3.requestGeneration += 1L
                    viewModel3.lastKeyword = ""
                    viewModel3._state.value = Empty()
                }
                adapter5.renderState(adapter5.viewModel.state.value)
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        when (classId) {
            0, 1, 2, 3 -> {
                return
            }
            4 -> {
                (target as RichBodyView).changing = true
            }
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        when (classId) {
            0 -> {
                val adapter = target as SearchView
                adapter.mUserQuery = adapter.mSearchSrcTextView.text
                val isEmpty = TextUtils.isEmpty(adapter.mUserQuery)
                adapter.updateSubmitButton(!isEmpty)
                // 8 is View.GONE and 0 is View.VISIBLE; the voice button shows only for an empty,
                // expanded query with voice enabled, and the go button is then hidden.
                var voiceVisibility = 8
                if (adapter.mVoiceButtonEnabled && !adapter.mIconified && isEmpty) {
                    adapter.mGoButton.visibility = 8
                    voiceVisibility = 0
                }
                adapter.mVoiceButton.visibility = voiceVisibility
                adapter.updateCloseButton()
                adapter.updateSubmitArea()
                s!!.toString()
            }
            1, 2, 3, 5 -> {}
            4 -> {
                val adapter2 = target as RichBodyView
                if (!adapter2.applying && adapter2.rejectedSelection == null && s != null) {
                    // Inserted characters take pending typing formats if set, otherwise the
                    // formats of the replaced range [start, start + before).
                    val inherited = adapter2.typingFormats ?: adapter2.document.formatsAt(start, start + before)
                    // The inserted text spans [start, start + count); typing "ab" over one
                    // character at 3 gives count 2, before 1.
                    val subSequence = s.subSequence(start, count + start)
                    val glyphs = ArrayList<RichDocument.Glyph>(subSequence.length).apply {
                        for (i in 0 until subSequence.length) {
                            add(RichDocument.Glyph(subSequence[i], inherited))
                        }
                    }
                    // Replacing before glyphs at start with the new ones keeps the document in
                    // step with the edited text.
                    adapter2.document = adapter2.document.replace(glyphs, start, before)
                    adapter2.source = adapter2.document.body()
                    adapter2.onBodyChanged?.invoke(adapter2.source)
                }
            }
            else -> {
                (target as com.google.android.material.search.SearchView).clearButton.visibility =
                    if (s!!.length > 0) 0 else 8
            }
        }
    }
}
