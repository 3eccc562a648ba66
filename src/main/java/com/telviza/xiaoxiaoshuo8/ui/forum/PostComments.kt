/*
 * Renders one page of a post's comments into the section, reusing row views, and adds a pager
 * label that opens a page-jump dialog. The caller must set post before render is called.
 * CommentPagination keeps the chosen page per pid. Picking a page writes that index back and
 * renders the page it returns. Tapping a row reports the post and the comment's absolute index.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.app.Dialog
import android.view.LayoutInflater
import android.widget.TextView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.local.AvatarShape
import com.telviza.xiaoxiaoshuo8.databinding.ItemPostCommentBinding
import com.telviza.xiaoxiaoshuo8.databinding.ViewPostCommentSectionBinding
import com.telviza.xiaoxiaoshuo8.model.ForumPost
import com.telviza.xiaoxiaoshuo8.ui.base.render
import com.telviza.xiaoxiaoshuo8.ui.base.toSpannable
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader
import com.telviza.xiaoxiaoshuo8.ui.img.applyAvatarShape

/**
 * 一楼的点评区：按 [pages] 记下的页显示 [post] 的点评，多于一页时下方有页码，点开可跳页。
 * 点一条点评交给 [onCommentDetails]（帖子、该点评在 post.comments 中的下标）。
 */
class PostComments(
    val b: ViewPostCommentSectionBinding,
    private val imageLoader: ImageLoader,
    private val avatarShape: () -> AvatarShape,
    private val pages: CommentPagination,
    private val onCommentDetails: (ForumPost, Int?) -> Unit,
) {
    var pageDialog: Dialog? = null
    var post: ForumPost? = null

    /**
     * The pager label is created once and appended after the section root's existing children.
     */
    private val pager = TextView(b.root.context).also { b.root.addView(it) }

    fun render(page: `CommentPagination$Page`) {
        val post = post ?: return
        val container = b.comments
        val inflater = LayoutInflater.from(container.context)
        // Rows are trimmed or added until they match page.count and are then rebound in place, so
        // paging does not inflate every row again.
        while (container.childCount > page.count) container.removeViewAt(container.childCount - 1)
        while (container.childCount < page.count) container.addView(ItemPostCommentBinding.inflate(inflater, container, false).root)
        // Page index 2 with count 4 binds comments 2*PAGE_SIZE through 2*PAGE_SIZE+3.
        val first = page.index * CommentPagination.PAGE_SIZE
        for (i in 0 until page.count) {
            val index = first + i
            val comment = post.comments[index]
            val row = ItemPostCommentBinding.bind(container.getChildAt(i))
            row.avatar.applyAvatarShape(avatarShape())
            imageLoader.load(row.avatar, comment.avatar, comment.author)
            row.author.text = comment.author
            row.time.text = comment.timeText
            row.message.text = comment.message.render().toSpannable()
            row.root.setOnClickListener { onCommentDetails(post, index) }
        }
        b.root.visible(page.count > 0)
        pager.visible(page.totalPages > 1)
        pager.text = "${page.index + 1} / ${page.totalPages}"
        pager.setOnClickListener {
            val context = it.context
            // The dialog shows and accepts 1-based pages. n - 1 converts the choice back to the
            // 0-based index stored under the post's pid.
            pageDialog = context.showPageJumpDialog(page.totalPages, page.index + 1, context.getString(R.string.forum_page_total, page.totalPages)) { n ->
                pages.entries[post.pid] = n - 1
                render(pages.page(post.pid, post.comments.size))
            }
        }
    }

    /** Drops what a recycled row still holds of its last comment. */
    fun clearRow(row: ItemPostCommentBinding) {
        row.root.setOnClickListener(null)
        row.avatar.setImageDrawable(null)
        row.message.text = null
    }
}
