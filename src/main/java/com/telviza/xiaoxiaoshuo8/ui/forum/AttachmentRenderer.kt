/*
 * Draws cards for editor attachments and in-progress uploads into a LinearLayout. Each card has an
 * optional thumbnail, a name, a status line and a row of action buttons. render is the entry
 * point: when its inputs differ from the previous call, it drops all cards and calls addCard once
 * per item. view opens a dialog for a single attachment. The class never changes attachments or
 * uploads itself; remove and retry taps go to the three callbacks passed in. Between calls it
 * keeps the list of thumbnails it created and the inputs of the last rebuild.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.formatFileSize
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorAttachment
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.UploadItem
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.UploadStatus
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader
import com.telviza.xiaoxiaoshuo8.ui.img.ZoomableImageView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File

/** Attachment and upload cards of the post editor and the quick reply (view, remove, retry). */
class AttachmentRenderer(
    private val mContext: LinearLayout,
    private val mContentView: ImageLoader,
    private val mMessageView: (EditorAttachment) -> Unit,
    private val mLayoutParams: (String) -> Unit,
    private val mTmpDisplayFrame: (String) -> Unit,
) {
    /**
     * Thumbnails created by addCard, kept so render can cancel or clear their image loads before
     * the views are dropped.
     */
    private val mTmpAppPos = arrayListOf<ImageView>()
    /**
     * Inputs of the last rebuild. It starts as null, so the first render always builds.
     */
    private var mTmpAnchorPos: Any? = null

    /**
     * Converts dp to pixels by screen density, truncating; for example, 8 at density 2.75 gives
     * 22.
     */
    fun dp(value: Int): Int =
        (value * mContext.context.resources.displayMetrics.density).toInt()

    fun addCard(
        attachment: EditorAttachment?, upload: UploadItem?,
        editable: Boolean
    ) {
        val imageLoader = mContentView
        // The name comes from the attachment first, then the upload, else an empty string.
        val fileName = attachment?.filename ?: upload?.filename.orEmpty()
        val container = mContext
        val card = LinearLayout(container.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(dp(260),
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(4), dp(8), dp(4)) }
            setPadding(dp(8), dp(8), dp(8), 0)
            background = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                setColor(context.getColor(R.color.surface_container))
            }
        }
        val row = LinearLayout(container.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // Only image attachments get a thumbnail; an upload with no attachment shows just its
        // name.
        if (attachment != null && attachment.isImage) {
            val thumb = ImageView(container.context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(56), dp(56)).apply { marginEnd = dp(8) }
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = context.getString(
                    R.string.editor_attachment_view_named, fileName
                )
                isFocusable = true
                setOnClickListener { view(attachment) }
            }
            mTmpAppPos.add(thumb)
            // Existing attachments load from their remote URL, new ones from their local file.
            if (attachment.existing) imageLoader.load(thumb, attachment.remoteUrl)
            else imageLoader.loadFile(thumb, attachment.localPath)
            row.addView(thumb)
        }
        row.addView(TextView(container.context).apply {
            text = fileName
            textSize = 14f
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(context.getColor(R.color.on_surface))
            // Zero width with weight 1 lets the name take the row space left beside the thumbnail.
            layoutParams = LinearLayout.LayoutParams(0, dp(56), 1f)
            gravity = Gravity.CENTER_VERTICAL
        })
        card.addView(row)
        card.addView(TextView(container.context).apply {
            // When an attachment is present, its status wins over any paired upload. The label
            // says existing or ready and adds " · " plus the formatted size only when the size is
            // positive; a size of 0 shows the label alone. Without an attachment, the upload
            // status picks the text, and a null upload or any other status shows waiting.
            text = if (attachment != null) {
                context.getString(
                    if (attachment.existing) R.string.editor_existing_attachment
                    else R.string.editor_attachment_ready
                ) + attachment.size.takeIf { it > 0 }
                    ?.let { " · ${formatFileSize(it, true)}" }.orEmpty()
            } else when (upload?.status) {
                UploadStatus.Uploading -> context.getString(R.string.editor_upload_current)
                UploadStatus.Failed ->
                    context.getString(
                        R.string.editor_upload_item_failed,
                        upload?.error?.let { appError -> appError.editorText(context) } ?: ""
                    )
                UploadStatus.Cancelled -> context.getString(R.string.editor_upload_cancelled)
                else -> context.getString(R.string.editor_upload_waiting)
            }
            textSize = 12f
            setTextColor(context.getColor(
                if (upload?.status == UploadStatus.Failed) R.color.primary else R.color.text_secondary
            ))
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        })

        // Adds an equal-width borderless button. A disabled button stays visible but cannot be
        // tapped. Its description appends the file name, so buttons with the same label on
        // different cards can be told apart.
        fun action(
            target: LinearLayout, labelRes: Int, enabled: Boolean,
            onClick: () -> Unit
        ) {
            val button = MaterialButton(mContext.context, null,
                R.attr.borderlessButtonStyle).apply {
                setText(labelRes)
                textSize = 12f
                minWidth = 0
                minimumWidth = 0
                setPadding(dp(4), 0, dp(4), 0)
                layoutParams = LinearLayout.LayoutParams(0, dp(48), 1f)
                isEnabled = enabled
                contentDescription = "${context.getString(labelRes)} · $fileName"
                setOnClickListener { onClick() }
            }
            target.addView(button)
        }

        val actions = LinearLayout(container.context).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // Existing attachments offer only View. New attachments also get Remove, enabled only when
        // editable, which passes the attachment to mMessageView. Upload cards offer Retry, enabled
        // when editable and the upload is retryable, and Remove; both pass the upload id, to
        // mLayoutParams and mTmpDisplayFrame respectively.
        if (attachment != null) {
            action(actions, R.string.editor_attachment_view, true) { view(attachment) }
            if (!attachment.existing)
                action(
                    actions,
                    R.string.editor_attachment_remove,
                    editable
                ) { mMessageView(attachment) }
        } else upload?.let { item ->
            action(actions, R.string.editor_upload_retry,
                editable && item.retryable) { mLayoutParams(item.id) }
            action(actions, R.string.editor_attachment_remove, editable) {
                mTmpDisplayFrame(item.id)
            }
        }
        card.addView(actions)
        container.addView(card)
    }

    fun render(
        attachments: List<EditorAttachment>, uploads: List<UploadItem>,
        editable: Boolean
    ) {
        // Rebuild only when the inputs changed since the last render.
        val signature = listOf(attachments, uploads, editable)
        if (mTmpAnchorPos != signature) {
            mTmpAnchorPos = signature

            val thumbnails = mTmpAppPos
            // Image loads are cleared before the views are removed, so a pending load does not
            // keep targeting a discarded thumbnail.
            thumbnails.forEach { (mContentView).clear(it) }
            thumbnails.clear()
            mContext.removeAllViews()
            // An attachment whose aid matches an upload's aid is skipped in the first pass and
            // drawn once, inside that upload's card. For example, with attachments a1 and a2 and
            // one upload for a2, the order is card a1, then a2 paired with its upload. Null upload
            // aids are dropped from the set.
            val byId = attachments.associateBy { it.aid }
            val uploadIds = uploads.mapNotNull { it.aid }.toSet()
            attachments.filterNot { it.aid in uploadIds }.forEach { addCard(it, null, editable) }
            uploads.forEach { upload -> addCard(byId[upload.aid], upload, editable) }
        }
    }

    fun view(attachment: EditorAttachment) {
        val imageLoader = mContentView
        val container = mContext
        // An existing attachment shows its remote image when it is an image with a non-blank URL;
        // otherwise it shows a short message. The image load is cleared when the dialog closes.
        if (attachment.existing) {
            val image = ImageView(container.context).apply {
                adjustViewBounds = true
                contentDescription = attachment.filename
            }
            MaterialAlertDialogBuilder(container.context)
                .setTitle(attachment.filename)
                .setPositiveButton(android.R.string.ok, null).apply {
                    if (attachment.isImage && attachment.remoteUrl.isNotBlank()) {
                        imageLoader.load(image, attachment.remoteUrl)
                        setView(image)
                        setOnDismissListener { imageLoader.clear(image) }
                    } else setMessage(R.string.editor_existing_attachment)
                }
                .show()
            return
        }
        val file = File(attachment.localPath)
        val directory = File(container.context.filesDir, "editor-attachments")
            .canonicalFile

        // Only files stored directly in the editor attachment directory can be opened.
        if (!file.isFile || file.canonicalFile.parentFile != directory) {
            // This branch also catches a path that canonicalizes elsewhere, for example one using
            // .. or a symlink, and any file in a subfolder of editor-attachments, because the
            // parent must be that directory itself.
            MaterialAlertDialogBuilder(container.context)
                .setMessage(R.string.editor_attachment_unavailable)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        if (attachment.isImage) {
            // The zoomable view is 55% of the screen height; on a 2000-pixel-tall screen that is
            // 1100 pixels.
            val image = ZoomableImageView(container.context, null).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (context.resources.displayMetrics.heightPixels * .55f).toInt()
                )
                contentDescription = attachment.filename
            }
            val content = LinearLayout(container.context).apply {
                addView(image)
            }
            imageLoader.loadFile(image, attachment.localPath)
            MaterialAlertDialogBuilder(container.context)
                .setTitle(attachment.filename)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener { imageLoader.clear(image) }
                .show()
        } else MaterialAlertDialogBuilder(container.context)
            .setTitle(attachment.filename)
            .setMessage(
                container.context.getString(
                    R.string.editor_attachment_details,
                    formatFileSize(attachment.size, true)
                )
            )
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.editor_attachment_open) { _, _ ->
                val context = container.context
                // The authority must match a FileProvider declared by the app, and getUriForFile
                // throws if the file lies outside that provider's configured paths.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                // The content resolver supplies the MIME type, and the read grant lets the chosen
                // app open this single URI without storage access.
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, context.contentResolver.getType(uri))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(intent, attachment.filename))
            }
            .show()
    }
}
