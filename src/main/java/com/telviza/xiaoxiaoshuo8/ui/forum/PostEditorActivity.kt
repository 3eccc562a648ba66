/*
 * Hosts the forum post editor for new threads, replies and edits, keeping post content in
 * PostEditorViewModel and layout-only flags in the activity. onCreate checks the target ids from
 * the intent, inflates the layout and wires the toolbar menu, formatting buttons, dialogs and
 * insets. It then calls render once and again on every state emission, updating the subject, body,
 * attachments, upload progress, quote card, errors and preview pane. The rendering flag is set
 * while render writes into views, so the subject watcher and the scroll layout listener ignore
 * those writes. Back, collapse, stop and the exit dialogs call saveDraft or discard before
 * finishing, and the UI flags are kept across recreation through onSaveInstanceState.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.addTextChangedListener

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.databinding.ActivityPostEditorBinding
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.composeAttachments
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.dp
import com.telviza.xiaoxiaoshuo8.ui.base.isPostBodyBlank
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.base.uploadSummary
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorMode
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorState
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.PostEditorViewModel
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.PreviewPane
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichDocument
import com.telviza.xiaoxiaoshuo8.ui.img.applyAvatarShape
import android.text.InputType
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.UploadStatus
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PostEditorActivity : AppCompatActivity() {
    /**
     * Lateinit because onCreate can finish before inflating; onStop and onSaveInstanceState check
     * isInitialized before touching it.
     */
    internal lateinit var binding: ActivityPostEditorBinding
    /**
     * The factory reads mode, so the view model can only be built once the intent is available;
     * its first access in onCreate creates it.
     */
    internal val viewModel: PostEditorViewModel by viewModels { PostEditorViewModel.factory(container(this).forumRepository, this, mode) }
    /**
     * Lazy so the intent is read only after the activity is attached; onCreate rejects modes whose
     * ids are not positive numbers.
     */
    private val mode by lazy { EditorMode.fromIntent(intent) }
    private lateinit var preview: PreviewPane
    private lateinit var attachments: AttachmentRenderer
  /**
   * Snapshot of the attachment and upload fields from the last render; when it changes, render
   * restores the body's scroll position.
   */
  private var previousAttachmentKey: Any? = null
  /**
   * Key of the last preview rebuild, so the preview pane is rebuilt only when the preview flag,
   * composed message, subject or attachment ids change.
   */
  private var previousPreview: Any? = null
    /**
     * True only inside render, between writing views and restoring scroll; listeners check it to
     * skip changes that render itself caused.
     */
    internal var rendering = false
  /**
   * Bumped for each scheduled scroll restore; only the pre-draw listener holding the latest value
   * applies its scroll.
   */
  private var attachmentRestoreSerial = 0L
  /**
   * Records whether the keyboard was up when preview opened, so leaving preview can show it again;
   * the insets listener clears it when the keyboard is hidden outside preview.
   */
  private var resumeImeAfterPreview = false
  /**
   * User toggle for the subject field; renderTitle combines it with state flags to decide
   * visibility.
   */
  private var subjectExpanded = false
  /**
   * Stays true until the first state with inputReady, when a non-blank loaded subject expands the
   * field once.
   */
  private var awaitingDraftTitle = true
  /**
   * The author and avatar pair last loaded into the quote card, so the avatar is not reloaded on
   * every render.
   */
  private var quoteAvatarKey: Any? = null
  /**
   * Makes the scroll-to-top happen once per appearance of the quote card.
   */
  private var quoteRevealed = false
  /**
   * Lets a subject-related site error force the subject open only when it differs from the error
   * seen in the previous render.
   */
  private var previousError: AppError? = null
  /**
   * One-shot request to focus the body, consumed once the focus request succeeds.
   */
  private var pendingInputFocus = false
  /**
   * Whether the subject had focus when preview opened, so leaving preview can return focus there.
   */
  private var previewFromSubject = false
    /**
     * Kept current by the window insets listener; renderTitle and togglePreview read it.
     */
    private var imeVisible = false

    /**
     * Both this launcher and pickImage send the picked URIs to viewModel.upload; they differ only
     * in the MIME filter attachFromPhone launches them with.
     */
    internal val pickFile = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        viewModel.upload(uris)
    }
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        viewModel.upload(uris)
    }
    /**
     * Inline images are placed at the caret; selectionStart is -1 without a selection, so it is
     * clamped to 0.
     */
    private val pickInlineImage = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        viewModel.uploadAttachments(uris, binding.message.selectionStart.coerceAtLeast(0))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the id checks so it is set even on the early-finish path; it is only saved
        // and restored in this class.
        imagePosition = savedInstanceState?.getInt("image_position") ?: 0
        val editPid = (mode as? EditorMode.Edit)?.pid
        // Both the target id and, for edits, the pid must parse as a Long above zero; for example
        // "0", "-5" or "abc" show a toast and finish before the layout exists.
        if (mode.id.toLongOrNull().let { it == null || it <= 0 } ||
            (editPid != null && editPid.toLongOrNull().let { it == null || it <= 0 })
        ) {
            toast(this, R.string.editor_invalid_target)
            finish()
            return
        }
        // Honoured only on a fresh start, so recreation does not move focus again.
        pendingInputFocus = savedInstanceState == null && intent.getBooleanExtra("continue_input", false)
        binding = ActivityPostEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // With no saved value, the subject starts open for new threads or when the view model
        // already holds a subject.
        subjectExpanded = savedInstanceState?.getBoolean("subject_expanded")
            ?: (mode is EditorMode.NewThread || viewModel.state.value.subject.isNotBlank())
        awaitingDraftTitle = savedInstanceState?.getBoolean("awaiting_draft_title") ?: true
        previewFromSubject = savedInstanceState?.getBoolean("preview_from_subject") ?: false
        resumeImeAfterPreview = savedInstanceState?.getBoolean("resume_ime_after_preview") ?: false
        // Content is drawn behind the system bars; the listener below only tracks keyboard
        // visibility.
        WindowCompat.setDecorFitsSystemWindows(window, false)
      // Returning CONSUMED stops child views from receiving the insets. A keyboard hidden outside
      // preview cancels any pending keyboard restore.
      ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
          imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
          if (resumeImeAfterPreview && !imeVisible && !viewModel.state.value.preview) {
              resumeImeAfterPreview = false
          }
          WindowInsetsCompat.CONSUMED
      }
        // Requests an insets pass at once so imeVisible is set before the user interacts.
        ViewCompat.requestApplyInsets(binding.root)

        binding.toolbar.setTitle(
            when (mode) {
                is EditorMode.NewThread -> R.string.forum_new_thread
                is EditorMode.Reply -> R.string.forum_reply
                is EditorMode.Edit -> R.string.editor_edit_post
            },
        )
        binding.toolbar.setNavigationOnClickListener { handleBack() }
        binding.toolbar.inflateMenu(R.menu.editor_sheet)
        // Collapse is offered only for replies, and only when the caller does not pass
        // can_collapse=false.
        binding.toolbar.menu.findItem(R.id.action_collapse).isVisible =
            mode is EditorMode.Reply && intent.getBooleanExtra("can_collapse", true)
        binding.toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_collapse -> {
                    // The caller loads the saved draft back into its quick reply.
                    viewModel.saveDraft(true)
                    // The collapse extra lets the caller tell this result apart from the pid/tid
                    // result sent after a submit.
                    setResult(RESULT_OK, Intent().putExtra("collapse", true))
                    finish()
                }
                R.id.action_preview -> togglePreview()
                R.id.action_subject -> {
                    // Only the local flag changes, so only the title needs re-rendering.
                    subjectExpanded = !subjectExpanded
                    renderTitle(viewModel.state.value)
                }
                R.id.action_draft -> {
                    // Explicit saves pass true to saveDraft; onStop and the keep choice in the
                    // exit dialog pass false.
                    viewModel.saveDraft(true)
                    toast(this, R.string.editor_saved)
                }
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        // Starting hint only; renderTitle later replaces it with one based on
        // state.subjectRequired plus a length count while focused.
        binding.subjectLayout.hint = getString(
            if (mode is EditorMode.NewThread) R.string.forum_new_thread_title else R.string.forum_reply_title_optional,
        )

        // Account and avatar shape are passed as lambdas so the preview reads their current values
        // each time it is rebuilt.
        preview = PreviewPane(
            binding.previewContainer,
            container(this@PostEditorActivity).imageLoader,
            { container(this).forumRepository.account.value },
            { container(this).appPrefs.avatarShape.value },
        )
        // Chip callbacks go straight to the view model: remove an attachment, retry an upload, or
        // remove an upload.
        attachments = AttachmentRenderer(binding.attachChips, container(this).imageLoader, viewModel::remove, viewModel::retryUpload, viewModel::removeUpload)
    // Cancelling needs confirmation: only the positive button calls cancelSubmit, and the negative
    // one just closes the dialog.
    binding.uploadCancel.setOnClickListener {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.editor_upload_cancel))
            .setMessage(R.string.editor_upload_cancel_confirm)
            .setNegativeButton(R.string.editor_upload_continue, null)
            .setPositiveButton(R.string.editor_upload_cancel) { _, _ -> viewModel.cancelSubmit() }
            .show()
    }
    binding.retryLoad.setOnClickListener { viewModel.retryLoad() }
        // The framework does not restore the body; it is re-rendered from view model state, and
        // only the selection comes back from the saved bundle.
        binding.message.setSaveEnabled(false)
        binding.subject.setText(viewModel.state.value.subject)
        binding.message.render(viewModel.state.value.body, viewModel.state.value.attachments)
        // Saved offsets are clamped to the current length, and the caret defaults to the end; for
        // example a saved start of 120 on an 80-character body becomes 80.
        binding.message.setSelection(
            (savedInstanceState?.getInt("message_selection_start") ?: binding.message.length())
                .coerceIn(0, binding.message.length()),
            (savedInstanceState?.getInt("message_selection_end") ?: binding.message.length())
                .coerceIn(0, binding.message.length()),
        )
        // User edits flow to the view model; during render the guard stops render's own setText
        // from echoing back as an edit.
        binding.subject.addTextChangedListener { text ->
            if (!rendering) {
                viewModel.editSubject(text?.toString().orEmpty())
            }
        }
        // Caret or format changes in the body refresh the formatting toolbar through renderFormat.
        binding.message.onBodyChanged = viewModel::editBody
        binding.message.onFormatChanged = ::renderFormat
        renderFormat()
        binding.btnSubmit.setOnClickListener {
            // While the editable subject has focus, the first press only moves focus to the body.
            if (binding.subject.hasFocus() && viewModel.state.value.subjectEditable) {
                binding.message.requestFocus()
                return@setOnClickListener
            }
            // The keyboard is hidden before submitting.
            WindowInsetsControllerCompat(window, binding.root).hide(WindowInsetsCompat.Type.ime())
            PostEditorClickListener(this, 2).onClick(it)
        }
        // Focusing the body locks the subject in the view model. Subject focus changes re-render
        // the title so the hint gains or loses its length count.
        binding.message.setOnFocusChangeListener { _, focused -> if (focused) viewModel.lockSubject() }
        binding.subject.setOnFocusChangeListener { _, focused -> renderTitle(viewModel.state.value) }
        binding.btnFormat.setOnClickListener(PostEditorClickListener(this, 3))
        binding.btnColor.setOnClickListener(PostEditorClickListener(this, 8))
        binding.btnAttach.setOnClickListener { attachFromPhone() }
        binding.btnImage.setOnClickListener(PostEditorClickListener(this, 4))
        binding.btnLink.setOnClickListener(PostEditorClickListener(this, 5))
        binding.btnQuote.setOnClickListener(PostEditorClickListener(this, 6))
        binding.btnCode.setOnClickListener(PostEditorClickListener(this, 7))
        binding.btnExitBlock.setOnClickListener(PostEditorClickListener(this, 10))
      // Made checkable so renderFormat can mark the active inline, quote and code formats.
      for (button in listOf(binding.btnFormat, binding.btnQuote, binding.btnCode)) button.isCheckable = true
      tools().forEach { TooltipCompat.setTooltipText(it, it.contentDescription) }
        // Runs again after the buttons became checkable and got tooltips, so their checked and
        // enabled states apply.
        renderFormat()
        // Hardware back and the toolbar navigation icon share handleBack.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handleBack()
        })
    // When the scroll view's bounds change outside render, it scrolls to the body's top, clamped
    // to the scroll range; for example content 1500 high in a 1000 view allows 500, so a body top
    // of 800 scrolls to 500.
    binding.editorScroll.addOnLayoutChangeListener { v, l, t, r, b, ol, ot, nr, nb ->
        if ((l != ol || t != ot || r != nr || b != nb) && !rendering) {
            (v as ScrollView).scrollTo(
                0,
                binding.message.top.coerceAtMost(
                    (binding.editorScroll.getChildAt(0).height - v.height).coerceAtLeast(0)
                )
            )
        }
    }
        // Confirmation is needed only when the composed message differs from body plus attachments
        // alone, meaning the quote adds content; otherwise the action runs at once.
        binding.quoteRemove.setOnClickListener(View.OnClickListener {
            val current = viewModel.state.value
            if (viewModel.composedMessage(current).trim() != composeAttachments(current.body.content, current.attachments).trim()) {
                MaterialAlertDialogBuilder(this).setTitle(getString(R.string.editor_quote_remove)).setMessage(R.string.editor_quote_remove_message)
                    .setNegativeButton(R.string.editor_keep, null).setPositiveButton(R.string.editor_quote_remove) { _, _ ->
                    WindowInsetsControllerCompat(window, binding.root).hide(WindowInsetsCompat.Type.ime())
                    PostEditorClickListener(this, 11).onClick(binding.quoteRemove)
                }.show()
            } else PostEditorClickListener(this, 11).onClick(binding.quoteRemove)
        })
        // Renders once synchronously so the views match the state before the collector's first
        // emission.
        render(viewModel.state.value)
        collect(viewModel.state, ::render)
    }

    // Body length suffix; non-ASCII characters count double and inline placeholders are ignored.
    private fun countSuffix(): String {
        // Strips U+FFFC and weights characters with codes above 127 as 2, for example "ab" + two
        // CJK characters = 6.
        val count = binding.message.text.toString().replace("\uFFFC", "")
            .sumOf { if (it.code > 127) 2 else 1.toInt() }
        return " · " + getString(R.string.editor_body_count, count)
    }

  /**
   * Single sink for view model state; steps are ordered so view writes happen under the rendering
   * flag and scroll, focus and finish come after it is cleared.
   */
  private fun render(state: EditorState) {
    // Waits for the first ready state, since a loaded draft or post may supply the subject only
    // then.
    if (awaitingDraftTitle && state.inputReady) {
      awaitingDraftTitle = false
      if (state.subject.isNotBlank()) subjectExpanded = true
    }
    // Only the site errors post_subject_isnull and post_subject_toolong open the subject, and only
    // on the render where that error first appears.
    val showSubject = (state.error as? AppError.Site)?.message in setOf("post_subject_isnull", "post_subject_toolong") &&
        state.error != previousError
    previousError = state.error
    if (showSubject) {
      subjectExpanded = true
      binding.message.clearFocus()
      // In preview the subject is hidden, so preview is left, the new state is rendered
      // recursively, and then the subject gets focus; return because that render already did the
      // rest.
      if (state.preview) {
        viewModel.preview()
        render(viewModel.state.value)
        binding.subject.requestFocus()
        WindowInsetsControllerCompat(window, binding.root).show(WindowInsetsCompat.Type.ime())
        return
      }
    }
    // Covers only the fields shown in chips, so unrelated state changes do not trigger a scroll
    // restore.
    val attachmentKey = state.attachments.map { listOf(it.aid, it.filename, it.existing, it.remoteUrl, it.localPath) } to
      state.uploads.map { listOf(it.id, it.aid, it.status, it.filename, it.error?.toString()) }
    // On an attachment change outside preview, this saves the body's offset inside the viewport,
    // so it can stay put when the chip bar resizes; it is skipped on the first render.
    val previousTop = previousAttachmentKey?.takeIf {
      it != attachmentKey && !state.preview && binding.editorScroll.isLaidOut
    }?.let { binding.message.top - binding.editorScroll.scrollY }
    previousAttachmentKey = attachmentKey
    rendering = true
    // Written only when different, since setText would move the caret and re-run the watcher's
    // work.
    if (binding.subject.text.toString() != state.subject) binding.subject.setText(state.subject)
    binding.message.render(state.body, state.attachments)
    val uploading = state.operation == "upload"
    binding.subject.isEnabled = state.inputReady && state.subjectEditable
    binding.message.isEnabled = state.inputReady
    renderFormat()
    val blank = isPostBodyBlank(viewModel.composedMessage(state))
    // Submit needs ready input, no busy operation, no unresolved uploads, no result yet, and a
    // non-blank composed message.
    val canSubmit = state.inputReady &&
      !state.busy && !state.unresolvedUploads && state.result == null &&
      !blank
    binding.btnSubmit.isEnabled = canSubmit
    binding.btnSubmit.setText(
      when (mode) {
        is EditorMode.Edit -> R.string.editor_save_post
        is EditorMode.NewThread -> R.string.forum_new_thread_publish
        is EditorMode.Reply -> R.string.forum_reply
      },
    )
    binding.progress.visible(state.busy)
    // Upload progress is determinate: done counts uploaded or retryable items out of at least 1;
    // for example three uploads with one uploaded and one failed but retryable show 2/3.
    binding.progress.isIndeterminate = !uploading
    if (uploading) {
      binding.progress.max = state.uploads.size.coerceAtLeast(1)
      binding.progress.progress = state.uploads.count { it.status == UploadStatus.Uploaded || it.retryable }
    }
    binding.uploadCancel.visible(uploading)
    fun charCount() = binding.message.text.toString().replace("\uFFFC", "")
      .sumOf { if (it.code > 127) 2 else 1.toInt() }
    // Priority order: loading an edited post, then upload, submit, delete, and otherwise the plain
    // weighted body count.
    binding.toolbar.subtitle = when {
      state.restoring && mode is EditorMode.Edit -> getString(R.string.editor_loading_post)
      uploading -> "${getString(R.string.editor_uploading_compact)}${countSuffix()}"
      state.operation == "submit" -> getString(R.string.editor_submitting)
      state.operation == "delete" -> "${getString(R.string.editor_deleting_compact)}${countSuffix()}"
      else -> getString(R.string.editor_body_count, charCount())
    }
    // The card shows only for a non-blank quote author and is hidden in preview.
    val quoteVisible = state.quoteAuthor.isNotBlank() && !state.preview
    binding.quoteCard.visible(quoteVisible)
    binding.quoteRemove.isEnabled = !state.busy
    binding.quoteLabel.text = state.quoteAuthor
    binding.quotePreview.text = state.quotePreview
    val avatarKey = state.quoteAuthor to state.quoteAvatar
    // Avatar shape and image are applied only when visible and when the author or avatar changed.
    if (quoteVisible && avatarKey != quoteAvatarKey) {
      quoteAvatarKey = avatarKey
      binding.quoteAvatar.applyAvatarShape(container(this).appPrefs.avatarShape.value)
      container(this).imageLoader.load(
        binding.quoteAvatar,
        state.quoteAvatar,
        state.quoteAuthor.ifBlank { null },
      )
    }
    // Each time the card appears the view scrolls to the top once, posted so it runs after layout;
    // hiding the card resets this.
    if (quoteVisible && !quoteRevealed) {
      quoteRevealed = true
      binding.editorScroll.post { binding.editorScroll.smoothScrollTo(0, 0) }
    } else if (!quoteVisible) quoteRevealed = false
    // Subject length uses the same weighting; above 80 it is flagged, so 40 CJK characters (80)
    // pass and 41 (82) do not.
    binding.subjectLayout.error =
      if (state.subject.sumOf { if (it.code > 127) 2 else 1.toInt() } > 80) {
        getString(R.string.editor_title_long)
      } else {
        null
      }
    binding.errorText.visible(state.error != null || state.uncertain)
    // An uncertain outcome takes priority over a concrete error message.
    binding.errorText.text = when {
      state.uncertain -> getString(R.string.editor_unknown)
      state.error != null -> state.error.editorText(this)
      else -> null
    }
    binding.retryLoad.visible(state.loadFailed)
    binding.attachBar.visible(state.attachments.isNotEmpty() || state.uploads.isNotEmpty())
    attachments.render(state.attachments, state.uploads, !state.busy)
    binding.uploadStatus.visible(state.uploads.isNotEmpty())
    binding.uploadStatus.text = uploadSummary(this@PostEditorActivity, state.uploads)
    binding.submitHint.visible(state.unresolvedUploads)
    binding.submitHint.text = getString(R.string.editor_upload_resolve)
    // Editor fields and the format bar hide while previewing, restoring or after a failed load.
    binding.editorGroup.visible(!state.preview && !state.restoring && !state.loadFailed)
    renderTitle(state)
    binding.previewScroll.visible(state.preview)
    binding.bbcodeBar.visible(!state.preview && !state.restoring && !state.loadFailed)
    binding.previewSpacer.visible(state.preview)
    // The same menu item enters or leaves preview, so its label follows state.preview.
    binding.toolbar.menu.findItem(R.id.action_preview).apply {
      setTitle(
        if (state.preview) {
          R.string.editor_edit
        } else {
          R.string.editor_preview
        },
      )
      isEnabled = state.inputReady
    }
    // Includes the preview flag so entering and leaving preview always differ, even if the content
    // is unchanged.
    val previewKey = state.preview to listOf(
      viewModel.composedMessage(state),
      state.subject,
      state.attachments.joinToString(",") { it.aid },
    )
    if (previousPreview != previewKey) {
      if (state.preview) {
        val message = viewModel.composedMessage(state)
        val account = preview.account()
        preview.avatar.applyAvatarShape(preview.avatarShape())
        // Falls back to a fixed name when the account has no username.
        val name = account.username.ifBlank { "\u53cb" }
        preview.imageLoader.load(preview.avatar, account.avatar, name)
        preview.author.text = name
        // Preview shows the current time, not a server timestamp.
        preview.time.text = SimpleDateFormat("yyyy-M-d HH:mm", Locale.CHINA).format(Date())
        preview.subject.visibility = if (state.subject.isBlank()) View.GONE else View.VISIBLE
        preview.subject.text = state.subject
        val inlineImages = ArrayList<String>()
        // toHtml adds the image sources it finds in the message to inlineImages.
        val html = BbCodeRenderer.toHtml(message, inlineImages)
        preview.body.bindMessage(preview.quotes, preview.blocks, html)
        // Image attachments prefer the local path over the remote URL, drop blank sources, and are
        // listed after inline images.
        val attachedImages = state.attachments.filter { it.isImage }
          .map { it.localPath.ifBlank { it.remoteUrl } }
          .filter { it.isNotBlank() }
        preview.body.bindImages(preview.imageScroll, preview.images, inlineImages.toList() + attachedImages)
        val files = state.attachments.filter { !it.isImage }
        val fileList = preview.attachments
        fileList.visibility = if (files.isEmpty()) View.GONE else View.VISIBLE
        // Existing TextViews are reused: extra rows are removed from the end, then missing ones
        // are added, so the count equals the number of non-image attachments.
        while (fileList.childCount > files.size) fileList.removeViewAt(fileList.childCount - 1)
        while (fileList.childCount < files.size) {
          val container = preview.container
          fileList.addView(
            TextView(container.context).apply {
              setPadding(0, container.dp(6), 0, container.dp(6))
              setTextColor(context.getColor(R.color.primary))
              compoundDrawablePadding = container.dp(6)
            },
          )
        }
        files.forEachIndexed { i, file ->
          val view = fileList.getChildAt(i) as TextView
          val icon = ContextCompat.getDrawable(view.context, R.drawable.ic_download)?.mutate()
          icon?.setTint(view.context.getColor(R.color.primary))
          view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
          view.text = file.filename
          // File rows carry no click action in preview; the reused views have their listeners
          // cleared.
          view.setOnClickListener(null)
          view.isClickable = false
        }
      } else {
        // Leaving preview clears the pane.
        preview.clear()
      }
      previousPreview = previewKey
    }
    // Cleared before the scroll restore and focus changes so their callbacks are not treated as
    // render writes.
    rendering = false
    previousTop?.let { top ->
      val restoreId = ++attachmentRestoreSerial
      OneShotPreDrawListener.add(binding.editorScroll) {
        if (restoreId == attachmentRestoreSerial) {
          // Keeps the body at the same screen offset; with a saved offset of 200 and a body top
          // moving from 600 to 680, the scroll becomes 480.
          val target = binding.message.top - top
          binding.editorScroll.scrollTo(0, target)
        }
      }
    }
    // Focus needs ready input outside preview; on failure the flag stays set and the next render
    // tries again.
    if (pendingInputFocus && state.inputReady && !state.preview) {
      if (binding.message.requestFocus()) {
        pendingInputFocus = false
        // Continued input picks up at the end of the body, so the editor scrolls there.
        binding.editorScroll.post(EditorScrollRunnable(this, 0))
      }
    }
    // Runs after the rest of render so the subject field is already visible and enabled.
    if (showSubject) {
      binding.subject.requestFocus()
      WindowInsetsControllerCompat(window, binding.root).show(WindowInsetsCompat.Type.ime())
    }
    // A result ends the editor and returns pid, tid and moderated to the caller; a toast first
    // tells the user when the post is moderated.
    state.result?.let {
      if (it.moderated) toast(this, R.string.editor_moderated)
      setResult(
        RESULT_OK,
        Intent().putExtra("pid", it.pid).putExtra("tid", it.tid).putExtra("moderated", it.moderated),
      )
      finish()
    }
  }

    /**
     * Builds the formatting toolbar from the formats at the caret and the view model state; called
     * from render, caret changes and onCreate.
     */
    internal fun renderFormat() {
        val state = viewModel.state.value
        val ready = state.inputReady && !state.preview
        val formats = binding.message.currentFormats()
        val inCode = binding.message.selectionContainsCode()
        val inBlock = binding.message.selectionContainsBlock()
        // Each tag becomes a label, duplicates are dropped and labels joined; for example b, b,
        // url gives two labels, and an empty set shows the plain label.
        val current = formats.map {
            getString(
        when (it.tag) {
          "b" -> R.string.forum_editor_bold
          "i" -> R.string.forum_editor_italic
          "u" -> R.string.forum_editor_underline
          "s" -> R.string.forum_editor_strike
          "url" -> R.string.forum_editor_link
          "quote" -> R.string.forum_editor_quote
          "code" -> R.string.forum_editor_code
          "color" -> R.string.editor_color
          else -> R.string.editor_format
        },
            )
        }.distinct().joinToString(" · ").ifEmpty { getString(R.string.editor_format_plain) }
        val status = getString(R.string.editor_format_current, current)
        binding.formatStatus.text = status
        binding.formatRow.visible(!state.preview)
        // The format button is checked for any inline (non-block) format.
        binding.btnFormat.isChecked = formats.any { !it.isBlock }
        binding.btnFormat.contentDescription = status
        TooltipCompat.setTooltipText(binding.btnFormat, binding.btnFormat.contentDescription)
        binding.btnQuote.isChecked = formats.any { it.tag == "quote" }
        binding.btnCode.isChecked = formats.any { it.tag == "code" }
        // All tools share readiness first; the lines below narrow that for code and block
        // selections.
        tools().forEach { it.isEnabled = ready }
        // Inside code, inline styling, colour and links are off; inside a block, images and
        // attachments are off, and attachments also while busy.
        listOf(binding.btnFormat, binding.btnColor, binding.btnLink).forEach { it.isEnabled = ready && !inCode }
        binding.btnImage.isEnabled = ready && !inBlock
        binding.btnAttach.isEnabled = ready && !state.busy && !inBlock
        // Exit-block is not part of tools(), so its visibility and enabled state are set here.
        binding.btnExitBlock.visible(inBlock)
        binding.btnExitBlock.isEnabled = ready
    }

  /**
   * Shows the subject field, hint and subject menu item from state, subjectExpanded and keyboard
   * state.
   */
  private fun renderTitle(state: EditorState) {
    // While the keyboard is up and the body has focus, the subject is hidden to give the body
    // room.
    val titleVisible =
      state.inputReady &&
        state.subjectEditable &&
        !state.preview &&
        subjectExpanded &&
        if (imeVisible) !binding.message.hasFocus() else true
    binding.subjectLayout.visible(titleVisible)
    val hint = getString(
      if (state.subjectRequired) R.string.forum_new_thread_title else R.string.forum_reply_title_optional,
    )
    // While focused, the hint adds the weighted subject length.
    binding.subjectLayout.hint = if (binding.subject.hasFocus()) {
      "$hint · ${getString(R.string.editor_title_count, state.subject.sumOf { if (it.code > 127) 2 else 1.toInt() })}"
    } else {
      hint
    }
    val item = binding.toolbar.menu.findItem(R.id.action_subject)
    item?.isVisible = state.subjectEditable
    item?.isEnabled = state.inputReady
    item?.setTitle(
      when {
        titleVisible -> R.string.editor_subject_hide
        state.subject.isBlank() && mode is EditorMode.Reply -> R.string.editor_subject_add
        else -> R.string.editor_subject_edit
      },
    )
  }

  /**
   * Enters or leaves preview and saves or restores focus and keyboard around the switch.
   */
  private fun togglePreview() {
    val entering = !viewModel.state.value.preview
    if (entering) {
      // Captured before the keyboard is hidden and preview starts, since both change focus and
      // insets.
      previewFromSubject = binding.subject.hasFocus()
      resumeImeAfterPreview = imeVisible
      WindowInsetsControllerCompat(window, binding.root).hide(WindowInsetsCompat.Type.ime())
    }
    viewModel.preview()
    // Rendered directly so the views switch without waiting for the collector.
    render(viewModel.state.value)
    if (!entering) {
      // Focus goes back to the subject only if it had focus before and is still expanded;
      // otherwise it goes to the body.
      val field = if (previewFromSubject && subjectExpanded) binding.subject else binding.message
      field.requestFocus()
      if (resumeImeAfterPreview) {
        WindowInsetsControllerCompat(window, binding.root).show(WindowInsetsCompat.Type.ime())
      }
    }
  }

    /**
     * The formatting and attach buttons that renderFormat enables together and that get tooltips
     * in onCreate.
     */
    private fun tools() = listOf(
        binding.btnFormat, binding.btnColor, binding.btnImage,
        binding.btnLink, binding.btnQuote, binding.btnCode, binding.btnAttach,
    )

    /**
     * Decides how leaving works: leave preview, drop an unchanged edit, refuse while busy, close
     * an empty editor, or ask about the draft.
     */
    internal fun handleBack() {
        if (viewModel.state.value.preview) {
            togglePreview()
            return
        }
        val state = viewModel.state.value
        // Edits skip the draft dialog only when no operation runs; a running operation falls
        // through to the busy check.
        if (mode is EditorMode.Edit && state.operation == null) {
            val original = viewModel.original
            // A missing original counts as unchanged; otherwise subject, body text and attachments
            // must match, with no uploads and no uncertain result.
            val unchanged = original == null || (
                original.subject == state.subject &&
                    original.message == state.body.content &&
                    state.attachments.all { it.existing } &&
                    state.uploads.isEmpty() &&
                    !state.uncertain
                )
            if (unchanged) {
                // Unchanged edits mark the view model discarded, clear any stored draft, and close
                // without asking.
                viewModel.discarded = true
                viewModel.draftKey()?.let { key -> viewModel.drafts.clear(key) }
                finish()
                return
            }
            // Continue just closes the dialog; discard drops the changes through the view model
            // and finishes.
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.editor_edit_exit_title)
                .setMessage(R.string.editor_edit_exit_message)
                .setPositiveButton(R.string.editor_continue, null)
                .setNegativeButton(R.string.editor_discard) { _, _ -> viewModel.discard(); finish() }
                .show()
            return
        }
        if (state.busy) {
            toast(this, R.string.editor_busy)
            return
        }
        // Nothing to keep, meaning no body, subject, attachments, quote code or uncertain result,
        // so it finishes without saving a draft.
        if (state.body.text.isBlank() && state.subject.isBlank() &&
            state.attachments.isEmpty() && viewModel.draftQuote?.bbcode.isNullOrBlank() &&
            !state.uncertain
        ) {
            finish(); return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.editor_exit_title)
            .setMessage(if (state.unresolvedUploads) R.string.editor_exit_pending else R.string.editor_exit_message)
            .setPositiveButton(R.string.editor_keep) { _, _ -> viewModel.saveDraft(false); finish() }
            .setNegativeButton(R.string.editor_discard) { _, _ -> viewModel.discard(); finish() }
            .setNeutralButton(R.string.editor_continue, null)
            .show()
    }

  /**
   * Applies a map of formats to on/off flags to the body's selection.
   */
  internal fun applyFormats(formats: Map<RichDocument.Format, Boolean>) = binding.message.applyInlineFormats(formats)

  internal fun pickLocalImage() = pickInlineImage.launch("image/*")

  /** Network image: the address field's OK inserts an [img] code (ImageDialogShowListener). */
  internal fun showNetworkImageDialog() {
    // A layout-wrapped URL field with dialog padding for use as the dialog's view.
    val url = TextInputLayout(this).apply {
      hint = getString(R.string.editor_link_url)
      setPadding(dp(24), dp(8), dp(24), 0)
      addView(TextInputEditText(context).apply { inputType = InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_CLASS_TEXT })
    }
    // Both buttons get null listeners here; the show listener is set before show() so it runs once
    // the dialog's buttons exist.
    val dialog = MaterialAlertDialogBuilder(this).setTitle(R.string.editor_image_network).setView(url)
      .setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, null).create()
    dialog.setOnShowListener(ImageDialogShowListener(dialog, this, url.editText as TextInputEditText, url))
    (url.editText as TextInputEditText).addTextChangedListener(UrlFieldTextWatcher(url, 1))
    dialog.show()
  }

  /**
   * Item 0 picks any file type, item 1 picks images; both go through viewModel.upload.
   */
  private fun attachFromPhone() {
    MaterialAlertDialogBuilder(this)
      .setTitle(R.string.editor_source_title)
      .setItems(
        arrayOf(getString(R.string.editor_source_file), getString(R.string.editor_source_image)),
      ) { _, which ->
        if (which == 0) pickFile.launch("*/*") else pickImage.launch("image/*")
      }.setNegativeButton(R.string.action_cancel, null).show()
  }

  /**
   * Saves the UI-only flags that onCreate reads back; content itself lives in the view model.
   */
  override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("image_position", imagePosition)
        outState.putBoolean("subject_expanded", subjectExpanded)
    outState.putBoolean("awaiting_draft_title", awaitingDraftTitle)
    outState.putBoolean("preview_from_subject", previewFromSubject)
    outState.putBoolean("resume_ime_after_preview", resumeImeAfterPreview)
    // The binding is missing when onCreate finished early on invalid ids.
    if (::binding.isInitialized) {
      outState.putInt("message_selection_start", binding.message.selectionStart)
      outState.putInt("message_selection_end", binding.message.selectionEnd)
    }
    super.onSaveInstanceState(outState)
  }

  /**
   * Only saved and restored in this class.
   */
  private var imagePosition = 0

  override fun onDestroy() {
    // Clears the preview pane only if it was built, since an early finish skips its creation.
    if (::preview.isInitialized) preview.clear()
    super.onDestroy()
  }

  override fun onStop() {
    // A draft is saved each time the activity stops, unless the layout was never inflated.
    if (::binding.isInitialized) viewModel.saveDraft(false)
    super.onStop()
  }
}
