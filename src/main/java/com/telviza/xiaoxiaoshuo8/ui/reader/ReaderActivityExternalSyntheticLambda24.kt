/*
 * Dialog click listener whose classId picks one of three actions: jumping to a chosen search hit
 * in the reader, opening an editor attachment in an outside viewer, or deleting a font from the
 * font sheet. The first, second and third fields carry that action's inputs untyped and are cast
 * in each branch, so the caller must pass the matching types or a ClassCastException is thrown.
 * Only branch 0 reads which, the index of the tapped dialog item.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import android.content.DialogInterface
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import androidx.appcompat.widget.TooltipPopup
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.telviza.xiaoxiaoshuo8.AppContainer
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.local.PageTurnMode
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorAttachment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlinx.coroutines.launch

class ReaderActivityExternalSyntheticLambda24(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val classId: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (classId) {
            0 -> {
                val viewModel = (first as ReaderActivity).viewModel
                // which indexes the hit list passed as third, so it must fall within that list.
                val hit = (third as List<*>)[which] as BookSearchHit
                val chapterUrl = second as String
                // Only jump when the hit belongs to the chapter currently shown.
                if (chapterUrl == viewModel.currentUrl && !viewModel.loadingChapter) {
                    // getOrNull means a hit whose paragraph index is past the loaded content is
                    // ignored instead of throwing.
                    val paragraph = viewModel.content?.paragraphs?.getOrNull(hit.paragraphIndex)
                    if (paragraph != null) {
                        viewModel.pendingSearchHit = hit
                        // The hit is stored before positionVersion is bumped, so it is already in
                        // place when the new position version is handled.
                        viewModel.positionVersion += 1L
                        // Modes other than Scroll repaginate to place the hit, while Scroll mode
                        // only calls emit.
                        if (viewModel.mode != PageTurnMode.Scroll) {
                            viewModel.paginate()
                        } else {
                            viewModel.emit()
                        }
                    }
                }
            }
            1 -> {
                val context = (first as TooltipPopup).mContext
                val file = second as File
                // The authority is the package name plus ".fileprovider", so a FileProvider must
                // be declared under exactly that authority.
                val uriForFile = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    file,
                )
                // The extension is the text after the last dot, lowercased; for example
                // "Notes.PDF" gives "pdf". A name with no dot gives an empty extension, and
                // unknown types fall back to application/octet-stream.
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    (third as EditorAttachment).filename
                        .substringAfterLast('.', "")
                        .lowercase(),
                ) ?: "application/octet-stream"

                // startActivity throws when no app handles the type, and runCatching turns that
                // into a result so a message dialog can be shown in place of a crash.
                val result = kotlin.runCatching {
                    val intent = Intent("android.intent.action.VIEW")
                        .setDataAndType(uriForFile, mimeType)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(intent)
                }

                if (result.exceptionOrNull() != null) {
                    val dialogBuilder = MaterialAlertDialogBuilder(context)
                    dialogBuilder.setMessage(R.string.editor_attachment_no_viewer)
                    dialogBuilder.setPositiveButton(android.R.string.ok, null)
                    dialogBuilder.show()
                }
            }
            else -> {
                val fragment = first as ReaderFontSheet
                val container = second as AppContainer
                val option = third as ReaderFontOption
                // The coroutine is tied to the sheet's view lifecycle scope, so it is cancelled
                // when that view is destroyed.
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    deleteFont(
                        container,
                        option,
                        fragment,
                    )
                }
            }
        }
    }
}
