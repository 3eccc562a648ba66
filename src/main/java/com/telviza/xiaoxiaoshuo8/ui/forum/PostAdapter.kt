/*
 * A RecyclerView ListAdapter that shows forum posts as rows, each with a header, a message body,
 * images, file attachments, paged comments and action buttons. Rows are matched by post pid.
 * Before rows are bound, each list change registers every post's comment count with commentPages.
 * All holders share a single timed highlight target, held in flashPid and flashDeadline. flash()
 * notifies the affected rows with FLASH_PAYLOAD, and a payload-only bind just restarts the
 * highlight instead of rebinding. Click listeners are set once per holder and read the post stored
 * in view tags at bind time.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import androidx.appcompat.widget.TooltipCompat

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.local.AvatarShape
import com.telviza.xiaoxiaoshuo8.databinding.ItemForumAttachmentBinding
import com.telviza.xiaoxiaoshuo8.databinding.ItemPostBinding
import com.telviza.xiaoxiaoshuo8.databinding.ItemPostCommentBinding
import com.telviza.xiaoxiaoshuo8.model.ForumAttachment
import com.telviza.xiaoxiaoshuo8.model.ForumPost
import com.telviza.xiaoxiaoshuo8.ui.base.animationsEnabled
import com.telviza.xiaoxiaoshuo8.ui.base.dp
import com.telviza.xiaoxiaoshuo8.ui.base.formatFileSize
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader
import com.telviza.xiaoxiaoshuo8.ui.img.applyAvatarShape

import java.util.Locale


/**
 * avatarShape and selfUid are functions read on every bind, so a change to them shows up on the
 * next rebind. onMessageLink and onQuoteCard are only passed on to body.
 */
class PostAdapter(
    private val imageLoader: ImageLoader,
    private val avatarShape: () -> AvatarShape,
    private val selfUid: () -> String,
    private val onQuote: (ForumPost) -> Unit,
    onMessageLink: (String) -> Unit,
    onQuoteCard: (PostMessage.Quote) -> Unit,
    private val onComment: (ForumPost) -> Unit,
    private val onAuthor: (ForumPost) -> Unit,
    private val onAvatar: (ForumPost) -> Unit,
    private val onCommentDetails: (ForumPost, Int?) -> Unit,
    initialCommentPages: Map<String, Int>,
    private val onEdit: (ForumPost) -> Unit
) : ListAdapter<PostAdapter.PostRow, RecyclerView.ViewHolder>(DIFF) {

    // Keyed by post pid; survives row recycling so each VH restores its page.
    internal val commentPages = CommentPagination(initialCommentPages)
    /**
     * A single body renderer is shared by every holder.
     */
    internal val body = PostBodyView(imageLoader, onMessageLink, onQuoteCard)

    /**
     * Only one post is highlighted at a time, and every holder compares its bound pid against this
     * one.
     */
    private var flashPid: String? = null
    /**
     * Uses elapsedRealtime milliseconds, which keep counting when the wall clock changes.
     */
    private var flashDeadline = 0L

    data class PostRow(
        val post: ForumPost,
        val subject: String,
        val isOp: Boolean,
        val isFirst: Boolean,
        val isLast: Boolean
    )

    /** Briefly highlights the post with [pid] and clears the previously highlighted one. */
    fun flash(pid: String) {
        /**
         * A blank pid leaves the current target and its deadline untouched.
         */
        if (pid.isBlank()) return
        val previous = flashPid
        flashPid = pid
        flashDeadline = SystemClock.elapsedRealtime() + 1000L
        // Partial rebind via payload so only the highlight is refreshed.
        currentList.forEachIndexed { index, row ->
            if (row.post.pid == pid || row.post.pid == previous) {
                // Notifies both the new and the previous target rows. If the pid is not in the
                // list, no row is notified, but a bind of that pid before the deadline will still
                // show the highlight.
                notifyItemRangeChanged(index, 1, FLASH_PAYLOAD)
            }
        }
    }

    companion object {
        /**
         * A plain object compared by identity, so no other payload can equal it.
         */
        val FLASH_PAYLOAD = Any()

        val DIFF: DiffUtil.ItemCallback<PostRow> = object : DiffUtil.ItemCallback<PostRow>() {
            // Identity is the pid, so an edited post is treated as a change to the same row, not a
            // remove plus an insert.
            override fun areItemsTheSame(oldItem: PostRow, newItem: PostRow) =
                oldItem.post.pid == newItem.post.pid

            // Data-class equality also covers isFirst and isLast, so a row whose position flags
            // change gets rebound even if its post is unchanged.
            override fun areContentsTheSame(oldItem: PostRow, newItem: PostRow) = oldItem == newItem
        }
    }

    inner class Holder(val b: ItemPostBinding) : RecyclerView.ViewHolder(b.root) {
        // Pid of the bound post; compared with the adapter's flash target.
        var boundPid: String? = null
        var flashAnim: ValueAnimator? = null
        /**
         * Shared by postDelayed (when animations are off) and by the end of the fade, so both
         * paths restore the plain background.
         */
        private val clearFlash = Runnable {
            flashAnim?.cancel()
            flashAnim = null
            b.root.background = null
        }
        /**
         * Each holder keeps its own comment section, which reads and writes pages through the
         * adapter-wide commentPages.
         */
        val comments = PostComments(
            b.commentSection,
            imageLoader,
            avatarShape,
            commentPages,
            onCommentDetails
        )

        /**
         * Runs once per holder. Because the listeners resolve the post from tags, a recycled
         * holder acts on whatever post is bound at the moment of the click.
         */
        init {
            b.btnQuote.apply {
                TooltipCompat.setTooltipText(this, contentDescription)
                // The click reads the post stored in the tag at bind time.
                setOnClickListener { (tag as? ForumPost)?.let(onQuote) }
            }
            b.btnComment.apply {
                TooltipCompat.setTooltipText(this, contentDescription)
            }
            b.btnEdit.apply {
                TooltipCompat.setTooltipText(this, contentDescription)
                setOnClickListener { (tag as? ForumPost)?.let(onEdit) }
            }
            b.author.setOnClickListener { (b.author.tag as? ForumPost)?.let(onAuthor) }
            b.avatar.setOnClickListener { (b.avatar.tag as? ForumPost)?.let(onAvatar) }
        }

        fun bind(row: PostRow) = with(b) {
            val context = root.context
            // Clears a highlight left by the previously bound post before any other state changes.
            stopFlash()
            val post = row.post
            boundPid = post.pid
            postTopDivider.visible(!row.isFirst)
            postBottomDivider.visible(row.isLast)
            // The first row gets 12 dp of top spacing and other rows 24 dp. Only the last row gets
            // a 12 dp bottom margin and a bottom divider.
            postTopSpacing.updateLayoutParams<ViewGroup.LayoutParams> {
                height = root.dp(if (row.isFirst) 12 else 24)
            }
            root.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = if (row.isLast) root.dp(12) else 0
            }
            subject.text = row.subject
            subject.visible(row.subject.isNotBlank())
            postSubject.text = post.subject
            // The post's own subject is hidden when it repeats the row subject.
            postSubject.visible(post.subject.isNotBlank() && post.subject != row.subject)
            opBadge.visible(row.isOp)
            author.text = post.author
            // Example: "10:00" with an edit gives "10:00 · " followed by the formatted edited
            // string.
            time.text = post.timeText +
                post.edited?.let { " · ${context.getString(R.string.forum_post_edited, it.timeText)}" }.orEmpty()
            floor.text = post.floor.takeIf { it.isNotBlank() }
                ?.let { context.getString(R.string.forum_floor, it) }
                .orEmpty()
            floor.visible(!row.isOp)
            avatar.applyAvatarShape(avatarShape())

            body.bindMessage(quoteBlocks, messageBlocks, post.messageHtml)
            imageLoader.load(avatar, post.avatar, post.author)

            body.bindImages(imageScroll, images, post.images)

            // Only non-image attachments are listed as rows; images are shown above.
            val attachmentViews = attachments
            val nonImageAttachments = post.attachments.filterNot { it.isImage }
            attachmentViews.visible(nonImageAttachments.isNotEmpty())
            val inflater = LayoutInflater.from(attachmentViews.context)
            val gap = attachmentViews.dp(6)
            // Reuses existing attachment rows. For example, 3 children and 1 attachment removes
            // the last 2, and 0 children and 2 attachments inflates 2.
            while (attachmentViews.childCount > nonImageAttachments.size) {
                attachmentViews.removeViewAt(attachmentViews.childCount - 1)
            }
            while (attachmentViews.childCount < nonImageAttachments.size) {
                val row = ItemForumAttachmentBinding.bind(inflater.inflate(R.layout.item_forum_attachment, attachmentViews, false))
                val rowView = row.root
                rowView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = gap
                }
                attachmentViews.addView(rowView)
            }
            nonImageAttachments.forEachIndexed { index, attachment ->
                val view = attachmentViews.getChildAt(index)
                val row = ItemForumAttachmentBinding.bind(view)
                // If extension is blank, the text after the last dot of the filename is used.
                // "a.tar.gz" gives "GZ", and a name with no dot ends up as "FILE".
                row.ext.text = attachment.extension
                    .ifBlank { attachment.filename.substringAfterLast('.', "") }
                    .uppercase(Locale.ROOT)
                    .ifBlank { "FILE" }
                // With no dot the whole filename is kept. ".bashrc" gives an empty string, so it
                // falls back to ".bashrc".
                row.name.text = attachment.filename.substringBeforeLast('.').ifBlank {
                    attachment.filename
                }
                val sizeView = row.size
                sizeView.text = formatFileSize(attachment.size, false)
                // A size of zero or less hides the size label.
                sizeView.visible(attachment.size > 0L)
                // Reset any download progress left over from a previously bound attachment.
                val progress = row.progress
                progress.spinning = false
                progress.animator?.cancel()
                progress.animator = null
                progress.fraction = 0f
                progress.label = ""
                progress.invalidate()
                progress.visibility = View.GONE
                row.icon.visibility = View.VISIBLE
                view.tag = attachment.url
                // The listener is replaced on every bind, so it always captures the attachment
                // currently shown in this child.
                view.setOnClickListener { openAttachment(view, attachment) }
            }

            // A recycled holder must not keep the page dialog of another post.
            comments.pageDialog?.dismiss()
            comments.pageDialog = null
            comments.post = post
            // Clears any minimum height left on the comments container before the new post's page
            // is rendered.
            comments.b.comments.minimumHeight = 0
            comments.render(commentPages.page(post.pid, post.comments.size))
            // Reads btnQuote's tag, which is set to the same post a few lines below, before any
            // click can happen.
            btnComment.setOnClickListener { (btnQuote.tag as? ForumPost)?.let(onComment) }

            author.tag = post
            avatar.tag = post
            btnQuote.tag = post
            btnQuote.visible(!row.isOp)
            val uid = selfUid()
            // The uid must parse as a positive Long and equal authorId. "" or "0" gives false, and
            // "42" with authorId "42" gives true.
            val canEdit = uid.toLongOrNull()?.let { it > 0 && post.authorId == uid } == true
            btnEdit.tag = post
            btnEdit.visible(canEdit)
            // The action bar is hidden only on the OP row when the viewer cannot edit it.
            postActions.visible(!row.isOp || canEdit)
            // Shown on non-OP rows unless the viewer wrote the post. A blank uid shows it on every
            // non-OP row.
            btnComment.visible(!row.isOp && (uid.isBlank() || post.authorId != uid))
            // Explain why attachments are unavailable, if they are.
            val attachmentMessage = when (post.attachmentState) {
                ForumPost.AttachmentState.None -> null
                ForumPost.AttachmentState.NoPermission -> R.string.forum_attach_no_permission
                ForumPost.AttachmentState.NeedLogin -> R.string.forum_attach_login_required
            }
            attachHint.visible(attachmentMessage != null)
            attachmentMessage?.let(attachHint::setText)

            // A freshly bound holder may take over a flash that is still running.
            refreshFlash()
        }

        /** 点附件行：下载附件，进度画在这一行上。 */
        fun openAttachment(view: View, attachment: ForumAttachment) {
            // The binding is rebuilt from the row view, so download progress is drawn in the row
            // that was clicked.
            AttachmentDownloader.start(view.context, attachment, view, ItemForumAttachmentBinding.bind(view))
        }

        // (Re)start the flash on this holder iff it is the current target and the
        // window has not yet elapsed. Called on bind, on attach, and after a
        // partial rebind. The tint is held, then faded out over the last 300 ms.
        fun refreshFlash() {
            // Always start from a clean slate: clear any prior flash on this slot.
            stopFlash()
            if (boundPid != flashPid) return
            with(b) {
                // A detached holder is skipped. onViewAttachedToWindow calls this again once it is
                // attached.
                if (!root.isAttachedToWindow) return
                val remaining = flashDeadline - SystemClock.elapsedRealtime()
                if (remaining <= 0) return

                val background = ColorDrawable(root.context.getColor(R.color.post_flash))
                root.background = background
                // With animations off, the full tint stays until the deadline and is then removed.
                if (!root.context.animationsEnabled()) {
                    root.postDelayed(clearFlash, remaining)
                    return
                }
                // With 1000 ms left, the tint holds for 700 ms and then fades from alpha 255 over
                // 300 ms. With 200 ms left, there is no hold, and the fade starts at alpha 170
                // (200*255/300) and lasts 200 ms.
                val hold = (remaining - 300L).coerceAtLeast(0L)
                val startAlpha = (minOf(remaining, 300L) * 255L / 300L).toInt()
                background.alpha = startAlpha
                val animator = ValueAnimator.ofInt(startAlpha, 0).apply {
                    startDelay = hold
                    duration = (remaining - hold).coerceAtLeast(1L)
                    interpolator = LinearInterpolator()
                    addUpdateListener { background.alpha = it.animatedValue as Int }
                    addListener(
                        object : AnimatorListenerAdapter() {
                            // A cancel nulls flashAnim first. That makes the identity check in
                            // onAnimationEnd fail, so a cancelled fade never runs clearFlash.
                            override fun onAnimationCancel(animation: Animator) {
                                if (flashAnim === animation) flashAnim = null
                            }

                            override fun onAnimationEnd(animation: Animator) {
                                if (flashAnim === animation) clearFlash.run()
                            }
                        }
                    )
                }
                flashAnim = animator
                animator.start()
            }
        }

        // Cancel pending clears and the animation, and restore the plain (no highlight) background.
        fun stopFlash() = with(b) {
            // Removes any pending clearFlash from the no-animation path.
            root.removeCallbacks(clearFlash)
            flashAnim?.cancel()
            flashAnim = null
            root.background = null
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        (holder as Holder).bind(getItem(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemPostBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    // Registers every post's comment count with the page store.
    override fun onCurrentListChanged(
        previousList: MutableList<PostRow>,
        currentList: MutableList<PostRow>
    ) {
        // Calls page for every pid with its comment count, so the page store knows each post
        // before it is bound.
        currentList.forEach { commentPages.page(it.post.pid, it.post.comments.size) }
    }

    // The Holder owns the flash animator.
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) =
        (holder as Holder).refreshFlash()

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) =
        (holder as Holder).stopFlash()

    /**
     * Besides stopping the highlight, this dismisses the page dialog and clears every comment row
     * still in the container.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val holder = holder as Holder
        holder.stopFlash()
        // Drop the comment section's state so the recycled holder starts clean.
        val comments = holder.comments
        comments.pageDialog?.dismiss()
        comments.pageDialog = null
        comments.post = null
        val container = comments.b.comments
        for (i in 0 until container.childCount) {
            comments.clearRow(ItemPostCommentBinding.bind(container.getChildAt(i)))
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        val holder = holder as Holder
        // The holder is fully rebound when there are no payloads or when any payload is something
        // other than FLASH_PAYLOAD. Only a batch made entirely of flash payloads takes the
        // highlight-only path.
        if (payloads.isEmpty() || payloads.any { it !== FLASH_PAYLOAD }) {
            holder.bind(getItem(position))
            return
        }
        holder.refreshFlash()
    }
}
