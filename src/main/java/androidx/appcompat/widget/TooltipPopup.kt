package androidx.appcompat.widget

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import coil.util.DrawableUtils
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.StateView
import com.telviza.xiaoxiaoshuo8.ui.base.formatFileSize
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorAttachment
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.UploadItem
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.UploadStatus
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader
import com.telviza.xiaoxiaoshuo8.ui.img.ZoomableImageView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File

@Suppress("UNCHECKED_CAST")
class TooltipPopup {

    @JvmField
    val mLayoutParams: Any
    @JvmField
    val mTmpDisplayFrame: Any
    @JvmField
    var mTmpAnchorPos: Any? = null
    @JvmField
    val mTmpAppPos: Any
    @JvmField
    val mContext: Any
    @JvmField
    val mContentView: Any
    @JvmField
    val mMessageView: Any

    constructor(
        mContext: View, mContentView: Any, mMessageView: Any,
        mLayoutParams: Any, mTmpDisplayFrame: View, mTmpAnchorPos: Any, mTmpAppPos: Any
    ) {
        this.mContext = mContext
        this.mContentView = mContentView
        this.mMessageView = mMessageView
        this.mLayoutParams = mLayoutParams
        this.mTmpDisplayFrame = mTmpDisplayFrame
        this.mTmpAnchorPos = mTmpAnchorPos
        this.mTmpAppPos = mTmpAppPos
    }

    constructor(
        mContext: FrameLayout, mContentView: ImageButton, mLayoutParams: ImageButton,
        mMessageView: TextView, mTmpDisplayFrame: TextView, mTmpAnchorPos: ViewPager2,
        mTmpAppPos: LinearLayout
    ) {
        this.mContext = mContext
        this.mContentView = mContentView
        this.mLayoutParams = mLayoutParams
        this.mMessageView = mMessageView
        this.mTmpDisplayFrame = mTmpDisplayFrame
        this.mTmpAnchorPos = mTmpAnchorPos
        this.mTmpAppPos = mTmpAppPos
    }

    constructor(
        container: LinearLayout, imageLoader: ImageLoader, onRemoveAttachment: (EditorAttachment) -> Unit,
        onRetryUpload: (UploadItem) -> Unit, onRemoveUpload: (UploadItem) -> Unit
    ) {
        this.mContext = container
        this.mContentView = imageLoader
        this.mMessageView = onRemoveAttachment
        this.mLayoutParams = onRetryUpload
        this.mTmpDisplayFrame = onRemoveUpload
        // Thumbnails are kept so render can clear their image loads before rebuilding.
        this.mTmpAppPos = arrayListOf<ImageView>()
    }

    constructor(
        fab: FloatingActionButton, refresh: TextView, recycler: RecyclerView,
        coordinator: CoordinatorLayout, stateView: StateView, swipe: SwipeRefreshLayout,
        toolbar: MaterialToolbar
    ) {
        mContext = fab
        mMessageView = refresh
        mContentView = recycler
        mLayoutParams = coordinator
        mTmpDisplayFrame = stateView
        mTmpAnchorPos = swipe
        mTmpAppPos = toolbar
    }

    /**
     * Tooltip window settings: it takes neither focus nor touches, so input still reaches the
     * window beneath it.
     */
    constructor(context: Context) {
        val params = WindowManager.LayoutParams()
        mLayoutParams = params
        mTmpDisplayFrame = Rect()
        mTmpAnchorPos = IntArray(2)
        mTmpAppPos = IntArray(2)
        mContext = context
        val content = LayoutInflater.from(context).inflate(R.layout.abc_tooltip, null)
        mContentView = content
        mMessageView = content.findViewById<TextView>(R.id.message)
        params.setTitle("TooltipPopup")
        params.packageName = context.packageName
        // A sub-panel window sits above its attached application window.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.format = PixelFormat.TRANSLUCENT
        params.windowAnimations = R.style.Animation_AppCompat_Tooltip
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
    }

    /**
     * The result is truncated, not rounded: at density 2.75, dp(8) is 22 px.
     */
    fun dp(value: Int): Int =
        (value * (mContext as LinearLayout).context.resources.displayMetrics.density).toInt()

    fun addCard(
        attachment: EditorAttachment?, upload: UploadItem?,
        editable: Boolean
    ) {
        val imageLoader = mContentView as ImageLoader
        // With neither an attachment nor an upload, the name is empty.
        val fileName = attachment?.filename ?: upload?.filename.orEmpty()
        val container = mContext as LinearLayout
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
            (mTmpAppPos as ArrayList<ImageView>).add(thumb)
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
            layoutParams = LinearLayout.LayoutParams(0, dp(56), 1f)
            gravity = Gravity.CENTER_VERTICAL
        })
        card.addView(row)
        card.addView(TextView(container.context).apply {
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
                        upload?.error?.let { appError -> DrawableUtils.editorText(appError, context) } ?: ""
                    )
                UploadStatus.Cancelled -> context.getString(R.string.editor_upload_cancelled)
                else -> context.getString(R.string.editor_upload_waiting)
            }
            textSize = 12f
            setTextColor(context.getColor(
                if (upload?.status == UploadStatus.Failed) R.color.primary else R.color.text_secondary
            ))
            // Status text changes are announced by accessibility services without interrupting.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        })

        fun action(
            target: LinearLayout, labelRes: Int, enabled: Boolean,
            onClick: () -> Unit
        ) {
            val button = MaterialButton((mContext as LinearLayout).context, null,
                R.attr.borderlessButtonStyle).apply {
                setText(labelRes)
                textSize = 12f
                // Both minimum widths are reset so weighted buttons can shrink to share the 260 dp
                // card.
                minWidth = 0
                minimumWidth = 0
                setPadding(dp(4), 0, dp(4), 0)
                layoutParams = LinearLayout.LayoutParams(0, dp(48), 1f)
                isEnabled = enabled
                // The file name is included so screen readers can tell apart the same button on
                // different cards.
                contentDescription = "${context.getString(labelRes)} · $fileName"
                setOnClickListener { onClick() }
            }
            target.addView(button)
        }

        val actions = LinearLayout(container.context).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        if (attachment != null) {
            action(actions, R.string.editor_attachment_view, true) { view(attachment) }
            // Existing attachments get no remove button.
            if (!attachment.existing)
                action(
                    actions,
                    R.string.editor_attachment_remove,
                    editable
                ) { (mMessageView as (EditorAttachment) -> Unit)(attachment) }
        } else upload?.let { item ->
            action(actions, R.string.editor_upload_retry,
                editable && item.retryable) { (mLayoutParams as (UploadItem) -> Unit)(item) }
            action(actions, R.string.editor_attachment_remove, editable) {
                (mTmpDisplayFrame as (UploadItem) -> Unit)(item)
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
        // List equality compares element by element, so the same attachments, uploads and editable
        // flag skip the rebuild even when new list instances are passed.
        if (mTmpAnchorPos != signature) {
            mTmpAnchorPos = signature

            val thumbnails = mTmpAppPos as ArrayList<ImageView>
            // Pending image loads are cleared before their views are dropped, so a late load does
            // not land in a detached thumbnail.
            thumbnails.forEach { (mContentView as ImageLoader).clear(it) }
            thumbnails.clear()
            (mContext as LinearLayout).removeAllViews()
            val byId = attachments.associateBy { it.aid }
            val uploadIds = uploads.mapNotNull { it.aid }.toSet()
            // An attachment whose aid also appears in an upload is drawn only once, through the
            // upload card that follows, which receives it via byId.
            attachments.filterNot { it.aid in uploadIds }.forEach { addCard(it, null, editable) }
            uploads.forEach { upload -> addCard(byId[upload.aid], upload, editable) }
        }
    }

    fun view(attachment: EditorAttachment) {
        val imageLoader = mContentView as ImageLoader
        val container = mContext as LinearLayout
        if (attachment.existing) {
            val image = ImageView(container.context).apply {
                adjustViewBounds = true
                contentDescription = attachment.filename
            }
            MaterialAlertDialogBuilder(container.context)
                .setTitle(attachment.filename)
                .setPositiveButton(android.R.string.ok, null).apply {
                    // Non-image attachments, or ones with a blank URL, show a text message instead
                    // of a preview.
                    if (attachment.isImage && attachment.remoteUrl.isNotBlank()) {
                        imageLoader.load(image, attachment.remoteUrl)
                        setView(image)
                        // The load is cleared when the dialog closes so the image does not outlive
                        // it.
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
            MaterialAlertDialogBuilder(container.context)
                .setMessage(R.string.editor_attachment_unavailable)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        if (attachment.isImage) {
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
                // FileProvider throws IllegalArgumentException when no provider is registered for
                // this authority or the file is outside its configured paths.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, context.contentResolver.getType(uri))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // A chooser is shown instead of launching a default app directly.
                context.startActivity(Intent.createChooser(intent, attachment.filename))
            }
            .show()
    }
}
