/*
 * Handles clicks for the post editor, choosing an action by the integer target given at
 * construction. Most actions call into the activity's binding and view model, reading its state
 * flow and sometimes updating it directly. The format and link actions build dialogs and hand the
 * shared map, fields and dialog to FormatMultiChoiceListener, LinkDialogShowListener and
 * UrlFieldTextWatcher, which complete the work after the user acts. Clicks with targets 0 to 11
 * have fixed actions, and any other value can only cancel an upload in progress.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.viewModelScope

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.dp
import com.telviza.xiaoxiaoshuo8.ui.base.showEditorColors
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorMode
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichDocument
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PostEditorClickListener(
    private val activity: PostEditorActivity,
    private val target: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (target) {
            0 -> activity.handleBack()
            1 -> {
                val viewModel = activity.viewModel
                // Only an existing post can be reloaded after a failed load
                if (viewModel.mode is EditorMode.Edit) {
                    val state = viewModel._state
                    // Setting restoring before launching makes a second tap during the reload fall
                    // through, so only one loadPost runs at a time.
                    if (!state.value.restoring && state.value.loadFailed) {
                        state.update { it.copy(restoring = true, loadFailed = false) }
                        viewModel.viewModelScope.launch { viewModel.loadPost() }
                    }
                }
            }
            // When an earlier submit ended with an uncertain result, the user must confirm a
            // resubmit; the negative button only closes the dialog.
            2 -> if (activity.viewModel.state.value.uncertain) {
                MaterialAlertDialogBuilder(activity).setMessage(R.string.editor_unknown)
                    .setNegativeButton(R.string.editor_continue, null).setPositiveButton(R.string.editor_confirm_retry) { _, _ -> activity.viewModel.submit() }.show()
            } else {
                activity.viewModel.submit()
            }
            3 -> {
                // The list order fixes the dialog item order, and FormatMultiChoiceListener maps
                // each clicked index back to its tag through this list.
                val formats = listOf(
                    "b" to R.string.forum_editor_bold,
                    "i" to R.string.forum_editor_italic,
                    "u" to R.string.forum_editor_underline,
                    "s" to R.string.forum_editor_strike,
                )
                // Formats already active at the cursor start checked, e.g. a bold selection
                // pre-ticks the "b" row.
                val active = activity.binding.message.currentFormats().map { it.tag }.toSet()
                // Starts empty and gains entries only for rows the user clicks, so applyFormats
                // receives just the changed formats.
                val checked = linkedMapOf<RichDocument.Format, Boolean>()
                // Apply passes the collected changes, the neutral button strips all formatting,
                // and any dismissal refreshes the format display.
                MaterialAlertDialogBuilder(activity).setTitle(R.string.editor_format)
                    .setMultiChoiceItems(
                        formats.map { activity.getString(it.second) }.toTypedArray(),
                        BooleanArray(formats.size) { active.contains(formats[it].first) },
                        FormatMultiChoiceListener(
                            checked,
                            formats
                        )
                    ).setPositiveButton(R.string.editor_format_apply) { _, _ -> activity.applyFormats(checked) }.setNegativeButton(android.R.string.cancel, null)
                    .setNeutralButton(R.string.editor_format_plain) { _, _ -> activity.binding.message.clearFormats() }.setOnDismissListener { activity.renderFormat() }.show()
                // The display is refreshed once right after the dialog opens, and again on
                // dismissal.
                activity.renderFormat()
            }

            4 -> {
                val popup = PopupMenu(activity, activity.binding.btnImage)
                // Local picking is disabled while the view model is busy; the network option stays
                // available.
                popup.menu.add(0, 0, 0, R.string.editor_image_local).setEnabled(!activity.viewModel.state.value.busy)
                popup.menu.add(0, 1, 1, R.string.editor_image_network)
                popup.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        0 -> activity.pickLocalImage()
                        else -> activity.showNetworkImageDialog()
                    }
                    // Returning true marks the menu click as handled.
                    true
                }
                popup.show()
            }

            5 -> {
                val activity = activity
                // The URL and label fields share the same padding so they line up in the vertical
                // layout below.
                val url = TextInputLayout(activity).apply {
                    hint = activity.getString(R.string.editor_link_url)
                    setPadding(dp(24), dp(8), dp(24), 0)
                    addView(TextInputEditText(context).apply { inputType = InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_CLASS_TEXT })
                }
                val label = TextInputLayout(activity).apply {
                    hint = activity.getString(R.string.editor_link_text)
                    setPadding(dp(24), dp(8), dp(24), 0)
                    addView(TextInputEditText(context))
                }
                val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(url); addView(label) }
                // The positive button gets no listener here; LinkDialogShowListener attaches the
                // real one after show so a failed check can keep the dialog open.
                val dialog = MaterialAlertDialogBuilder(activity).setTitle(R.string.editor_link_title).setView(content)
                    .setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.editor_link_insert, null).create()
                dialog.setOnShowListener(
                    LinkDialogShowListener(
                        dialog,
                        activity,
                        (url.editText as TextInputEditText),
                        (label.editText as TextInputEditText),
                        url
                    )
                )
                (url.editText as TextInputEditText).addTextChangedListener(UrlFieldTextWatcher(url, 0))
                dialog.show()
                (url.editText as TextInputEditText).requestFocus()
                // Keeps the keyboard up for the URL field that was just focused.
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }

            // Quote and code are toggled by tag at the current editor position.
            6 -> activity.binding.message.toggleFormat("quote")
            7 -> activity.binding.message.toggleFormat("code")
            8 -> {
                // Takes the first color format's value, or null when no color is applied, so the
                // color picker can mark it.
                val currentColor = activity.binding.message.currentFormats()
                    .firstOrNull { it.tag == "color" }?.value
                showEditorColors(
                    activity,
                    currentColor,
                    activity.binding.message::setTextColorFormat,
                )
            }
            9 -> activity.pickFile.launch("*/*")
            10 -> activity.binding.message.exitBlock()
            11 -> {
                val viewModel = activity.viewModel
                // Does nothing while busy or when there is no quote to remove.
                if (!viewModel.state.value.busy && viewModel.draftQuote != null) {
                    viewModel.draftQuote = null
                    // Empty strings clear the quote preview so it matches the cleared draftQuote
                    // before the draft is saved.
                    viewModel._state.update { it.copy(quoteAuthor = "", quotePreview = "", quoteAvatar = "") }
                    viewModel.saveDraft(false)
                }
            }
            else -> if (activity.viewModel.state.value.operation == "upload") activity.viewModel.operationJob?.cancel()
        }
    }
}
