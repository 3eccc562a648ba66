/*
 * Lists forum threads in a diffing ListAdapter whose rows are matched by tid. Sticky threads get
 * their own background and divider colors and can be hidden: sourceItems holds the full list, and
 * setShowSticky resubmits either all of it or only the non-sticky threads. Each row click passes
 * that row's thread to onClick.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ItemThreadBinding
import com.telviza.xiaoxiaoshuo8.model.ForumThread
import com.telviza.xiaoxiaoshuo8.ui.base.visible

class ThreadAdapter(
    private val onClick: (ForumThread) -> Unit,
) : ListAdapter<ForumThread, ThreadAdapter.Holder>(DIFF) {

    /**
     * Assigning this does not update the display; only setShowSticky resubmits from it, so the
     * caller also submits the visible list.
     */
    var sourceItems: List<ForumThread> = emptyList()
    private var showSticky = true

    fun setShowSticky(visible: Boolean) {
        // A repeated value is a no-op and submits nothing.
        if (showSticky == visible) return
        showSticky = visible
        // For example, with sourceItems [A sticky, B, C] and sticky rows hidden, [B, C] is
        // submitted.
        submitList(if (showSticky) sourceItems else sourceItems.filterNot { it.isSticky })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(ItemThreadBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        holder.b.subject.text = item.subject
        holder.b.sticky.visible(item.isSticky)
        holder.b.stickyIndicator.visible(item.isSticky)
        val ctx = holder.b.root.context
        holder.b.content.setBackgroundColor(
            ctx.getColor(if (item.isSticky) R.color.sticky_background else R.color.surface),
        )
        holder.b.divider.setBackgroundColor(
            ctx.getColor(if (item.isSticky) R.color.sticky_divider else R.color.divider),
        )
        holder.b.meta.text = ctx.getString(
            R.string.forum_thread_meta,
            item.author,
            item.replies.toString(),
            item.views.toString(),
        )
        holder.b.summary.visible(item.summary.isNotBlank())
        holder.b.summary.text = item.summary
        // Only the last recent reply is shown; with none, the row is hidden, though its text is
        // still formatted with an empty string.
        val recentReply = item.recentReplies.lastOrNull().orEmpty()
        holder.b.recentReplies.visible(recentReply.isNotBlank())
        holder.b.recentReplies.text = ctx.getString(R.string.forum_recent_replies, recentReply)
        holder.b.root.setOnClickListener { onClick(item) }
    }

    inner class Holder(val b: ItemThreadBinding) : RecyclerView.ViewHolder(b.root)

    companion object {
        /**
         * Same tid means the same row, and full data-class equality decides whether it needs a
         * rebind.
         */
        private val DIFF = object : DiffUtil.ItemCallback<ForumThread>() {
            override fun areItemsTheSame(oldItem: ForumThread, newItem: ForumThread): Boolean =
                oldItem.tid == newItem.tid

            override fun areContentsTheSame(oldItem: ForumThread, newItem: ForumThread): Boolean =
                oldItem == newItem
        }
    }
}
