/*
 * Keeps a bottom-sheet comment editor in step with a CommentState. render inflates the binding and
 * shows the sheet on the first open state with a target. Each later call refreshes the target
 * label, draft text, enabled flags and error line, and a closed state dismisses and forgets both.
 * Edits are written back into the activity's view model as a new draft and reported through
 * onEdit. The rendering flag ignores change callbacks fired while render itself pushes the draft
 * into the editor, and programmaticDismiss keeps a dismiss started by code from being reported as
 * onUserDismiss.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.view.LayoutInflater
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.SheetCommentComposerBinding
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorBody
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class CommentComposer(
    private val context: ThreadActivity,
    val onEdit: () -> Unit,
    val onSubmit: () -> Unit,
    val onRetry: () -> Unit,
    val onUserDismiss: () -> Unit,
) {
    /**
     * Set to null by the activity on destroy, together with [sheet].
     */
    var binding: SheetCommentComposerBinding? = null
    var sheet: BottomSheetDialog? = null
    private var rendering = false
    private var programmaticDismiss = false
    val inflater: LayoutInflater = context.layoutInflater

    /** Shows the sheet while the state is open, closes it otherwise; typing writes the draft back. */
    fun render(state: CommentState) {
        val target = state.target
        if (!state.open || target == null) {
            programmaticDismiss = true
            sheet?.dismiss()
            programmaticDismiss = false
            // Both references are cleared so the next open state inflates a fresh binding and
            // builds a new sheet.
            sheet = null
            binding = null
            return
        }
        val b = binding ?: SheetCommentComposerBinding.inflate(inflater).also { b ->
            binding = b
            // A comment keeps only the tags CommentDraft allows; the others stay literal text.
            b.commentInput.allowedTags = CommentDraft.TAGS
            b.commentInput.onBodyChanged = { body ->
                if (!rendering) {
                    context.viewModel.run { setCommentState(commentState.value.copy(draft = body.content)) }
                    onEdit()
                }
            }
            // The phase is read from the view model at click time: an Uncertain result retries,
            // and every other phase submits.
            b.commentSend.setOnClickListener { if (context.viewModel.commentState.value.phase == CommentPhase.Uncertain) onRetry() else onSubmit() }
            sheet = BottomSheetDialog(context).apply {
                setContentView(b.root)
                setOnDismissListener { if (!programmaticDismiss) onUserDismiss() }
                show()
            }
        }
        rendering = true
        // A blank floor selects the author-only wording.
        b.commentTarget.text = if (target.floor.isBlank()) context.getString(R.string.forum_comment_target, target.author)
            else context.getString(R.string.forum_comment_target_floor, target.author, target.floor)
        b.commentInput.render(EditorBody(state.draft), emptyList())
        val submitting = state.phase == CommentPhase.Submitting
        b.commentInput.isEnabled = !submitting
        // Sending needs a non-blank draft and no submission in progress.
        b.commentSend.isEnabled = !submitting && state.draft.isNotBlank()
        val phase = state.phase
        b.commentError.visible(phase is CommentPhase.Failed || phase == CommentPhase.Uncertain)
        b.commentError.text = when (phase) {
            is CommentPhase.Failed -> phase.error.editorText(context)
            CommentPhase.Uncertain -> context.getString(R.string.editor_unknown)
            else -> null
        }
        rendering = false
    }
}
