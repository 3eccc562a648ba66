/*
 * Three editor dialogs act on binding.message. One applies a format tag to the selection, one
 * inserts a web or forum-post link, and one applies a colour. Each dialog maps visible labels to
 * editor values through an insertion-ordered map, so the picked index matches elementAt on the
 * map's values.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * A second wiring of the editor's format, link and colour dialogs. It calls APIs that exist
 * nowhere (formatSelection, InsertLinkDialog) and offers tags the editor does not parse, so it is
 * left out of the build; PostEditorClickListener (targets 3, 5 and 8) serves these buttons.
 */
private class PostEditorActivityDialogs(private val binding: com.telviza.xiaoxiaoshuo8.databinding.ActivityPostEditorBinding) {
  private fun getString(id: Int): String = binding.root.context.getString(id)
  /**
   * The cast throws ClassCastException when the root view's context is not itself a
   * FragmentActivity.
   */
  private val supportFragmentManager get() = (binding.root.context as androidx.fragment.app.FragmentActivity).supportFragmentManager

  private fun showFormats() {
    val tags = linkedMapOf(
      getString(R.string.editor_format_bold_label) to "b",
      getString(R.string.editor_format_italic_label) to "i",
      getString(R.string.editor_format_underline_label) to "u",
      getString(R.string.editor_format_strike_label) to "s",
      "XBGcode" to "xbgcode",
      getString(R.string.editor_quote_label) to "quote",
      getString(R.string.editor_format_code_label) to "code",
    )
    val labels = tags.keys.toTypedArray()
    // Active formats are taken when the dialog opens and limited to the tags it offers. "All off"
    // applies each of them to the selection again.
    val current = tags.values.toSet().intersect(binding.message.currentFormats().map { it.tag }.toSet())
      .mapTo(mutableSetOf()) { it.lowercase() }
    MaterialAlertDialogBuilder(binding.root.context)
      .setTitle(R.string.editor_format_apply)
      .setSingleChoiceItems(labels, -1) { dialog, which ->
        binding.message.formatSelection(tags.values.elementAt(which))
        // Picking a row applies its tag at once and closes the dialog. The initial choice of -1
        // leaves no row checked.
        dialog.dismiss()
      }
      .setNeutralButton(R.string.editor_format_all_off) { _, _ ->
        current.forEach { binding.message.formatSelection(it) }
      }
      .setPositiveButton(R.string.sheet_done, null)
      .show()
  }

  private fun showLink() {
    // The selection is read when the dialog opens and again when an item is chosen. The link
    // callbacks use the value from that second read.
    var selection = IntRange(binding.message.selectionStart, binding.message.selectionEnd)
    MaterialAlertDialogBuilder(binding.root.context)
      .setTitle(R.string.editor_link)
      .setItems(arrayOf(getString(R.string.editor_web_link), getString(R.string.editor_forum_post))) { _, which ->
        selection = IntRange(binding.message.selectionStart, binding.message.selectionEnd)
        // Index 0 asks for link text and a URL. Index 1 asks for a thread id and post id and links
        // to page 1 of that thread, passing the pid along. For example, tid 123 gives
        // /thread-123-1-1.html.
        if (which == 0) {
          InsertLinkDialog { text, url -> binding.message.insertLink(selection, text, url, false) }
            .show(supportFragmentManager, "insert-link")
        } else {
          InsertLinkDialog({ "帖子链接" }, includePid = true) { _, tid, pid ->
            binding.message.insertLink(selection, "⟦自动读取标题⟧", "/thread-$tid-1-1.html", true, pid)
          }
            .show(supportFragmentManager, "insert-post-link")
        }
      }
      .setNegativeButton(R.string.action_cancel, null)
      .show()
  }

  private fun showColors() {
    val colors = linkedMapOf(
      getString(R.string.editor_color_red) to "#d32f2f",
      getString(R.string.editor_color_orange) to "#ef6c00",
      getString(R.string.editor_color_green) to "#2e7d32",
      getString(R.string.editor_color_blue) to "#1565c0",
      getString(R.string.editor_color_purple) to "#6a1b9a",
      "LGBT" to "lgbt",
    )
    // Choosing an item sends the "color" tag with the mapped value as its argument. Cancelling
    // applies nothing.
    MaterialAlertDialogBuilder(binding.root.context)
      .setTitle(R.string.editor_color)
      .setItems(colors.keys.toTypedArray()) { _, which ->
        binding.message.formatSelection(
          "color",
          argument = colors.values.elementAt(which),
        )
      }.setNegativeButton(R.string.action_cancel, null).show()
  }
}
