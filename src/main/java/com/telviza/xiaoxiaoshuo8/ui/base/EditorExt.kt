/*
 * Helpers for the post editor: a one-line upload status, a text color dialog and a sequential
 * upload runner. runUploadQueue reports each item's state changes through update keyed by item id,
 * and uploadSummary builds its text from the statuses that result. The color dialog returns a
 * palette name through onPick, or null for the default.
 */
package com.telviza.xiaoxiaoshuo8.ui.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.GridLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorColorGrid
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorPalette
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorAttachment
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.UploadItem
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.UploadStatus
import java.util.concurrent.CancellationException

/** 上传进度一行字：进行中时"已完成/总数"，结束后报失败数或完成数；没有上传时为空。 */
fun Context.uploadSummary(uploads: List<UploadItem>): String {
    if (uploads.isEmpty()) return ""
    // Cancelled items count as failures; e.g. Uploaded, Failed, Uploading shows progress 1/3, and
    // once the last one ends Uploaded the text reports 1 failure.
    val done = uploads.count { it.status == UploadStatus.Uploaded }
    val failed = uploads.count { it.status == UploadStatus.Failed || it.status == UploadStatus.Cancelled }
    return when {
        uploads.any { it.status == UploadStatus.Waiting || it.status == UploadStatus.Uploading } ->
            getString(R.string.editor_upload_summary_progress, done, uploads.size)
        failed > 0 -> getString(R.string.editor_upload_summary_failed, failed)
        else -> getString(R.string.editor_upload_summary_done, done)
    }
}

@JvmName("uploadSummaryOf")
fun uploadSummary(context: Context, uploads: List<UploadItem>): String = context.uploadSummary(uploads)

/** 文字颜色面板：按色相分组的色块，当前颜色加粗描边；点色块传其名字，"默认"传 null。 */
fun showEditorColors(activity: Context, current: String?, onPick: (String?) -> Unit) {
    val cell = activity.dp(44)
    val grid = EditorColorGrid(ContextThemeWrapper(activity, activity.theme), cell, 8)
    val pad = activity.dp(16)
    grid.setPadding(pad, pad, pad, 0)
    // current is resolved to a swatch so each chip can be compared with it by equality; a null
    // current highlights no chip.
    val selected = current?.let(EditorPalette::namedColor)
    // lateinit because the chip listeners need the dialog, which is only built after all chips are
    // added; a chip can only be tapped once it is shown.
    lateinit var dialog: AlertDialog
    EditorPalette.displayGroups.flatten().forEach { swatch ->
        val chip = View(activity).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(swatch.argb)
                setStroke(activity.dp(if (swatch == selected) 3 else 1), if (swatch == selected) Color.BLACK else Color.LTGRAY)
            }
            contentDescription = swatch.cssName
            setOnClickListener {
                onPick(swatch.cssName)
                dialog.dismiss()
            }
        }
        val margin = activity.dp(4)
        grid.addView(chip, GridLayout.LayoutParams().apply {
            // Each chip fills its cell minus the margin on both sides, e.g. a 44dp cell with 4dp
            // margins leaves about 36dp, counted in truncated pixels.
            width = cell - 2 * margin
            height = cell - 2 * margin
            setMargins(margin, margin, margin, margin)
        })
    }
    // The cancel button and the chip taps call onPick at most once; cancel calls nothing, the
    // neutral button passes null.
    dialog = MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.editor_color_title)
        .setView(grid)
        .setNeutralButton(R.string.editor_color_default) { _, _ -> onPick(null) }
        .setNegativeButton(R.string.common_cancel, null)
        .show()
}

/** 依次上传；每项先标"上传中"，成功标"已上传"并记下 aid，失败记下错误后继续下一项。取消向外抛。 */
suspend fun runUploadQueue(
    items: List<UploadItem>,
    upload: suspend (UploadItem) -> EditorAttachment,
    update: (String, UploadItem.() -> UploadItem) -> Unit,
) {
    for (item in items) {
        // The old error is cleared before the attempt, so an item that failed before shows none
        // while uploading again.
        update(item.id) { copy(status = UploadStatus.Uploading, error = null) }
        try {
            val attachment = upload(item)
            update(item.id) { copy(status = UploadStatus.Uploaded, aid = attachment.aid) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            update(item.id) { copy(status = UploadStatus.Failed, error = error.toAppException().error) }
        }
    }
}
