/*
 * Renders the forum list as section headers, one announcement carousel and forum entries, built
 * from ForumRow values. Rows are diffed by stableId and by equality. Forum taps go to onClick and
 * announcement taps go to onAnnouncementClick. The carousel reports its selected announcement's
 * URL into selectedAnnouncementUrl, and the adapter reads that URL back whenever the carousel's
 * items are replaced, so the same announcement stays selected. Forum entries shape their corners
 * and divider from their first and last flags, so a run of entries reads as one rounded group.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ItemForumBinding
import com.telviza.xiaoxiaoshuo8.databinding.ItemParagraphBinding
import com.telviza.xiaoxiaoshuo8.model.Forum
import com.telviza.xiaoxiaoshuo8.model.ForumAnnouncement
import com.telviza.xiaoxiaoshuo8.ui.base.dp
import com.telviza.xiaoxiaoshuo8.ui.base.visible

class ForumAdapter(
    private val onClick: (Forum) -> Unit,
    private val onAnnouncementClick: (ForumAnnouncement) -> Unit,
) : ListAdapter<ForumRow, ViewHolder>(DIFF) {
    /**
     * Kept on the adapter so a rebind can restore the selection. It is null until the carousel
     * reports one.
     */
    var selectedAnnouncementUrl: String? = null

    override fun getItemViewType(position: Int) = when (getItem(position)) {
        is ForumRow.Announcements -> TypeAnnouncements
        is ForumRow.Header -> TypeHeader
        is ForumRow.Item -> TypeItem
    }

    /**
     * Any view type other than header or announcements gets a forum holder. The holder receives
     * the adapter so taps reach onClick.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TypeHeader -> HeaderHolder(ItemParagraphBinding.inflate(inflater, parent))
            TypeAnnouncements ->
                AnnouncementHolder(ForumAnnouncementCarousel(parent.context).apply {
                    // Matches the parent's width and wraps its own height.
                    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                    this.onClick = onAnnouncementClick
                    // Every selection the carousel reports overwrites the remembered URL.
                    onSelected = { selectedAnnouncementUrl = it }
                })
            else -> {
                val binding = ItemForumBinding.inflate(inflater, parent, false)
                ForumHolder(this, binding)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is ForumRow.Header -> (holder as HeaderHolder).binding.paragraph.text = row.title
            is ForumRow.Item -> (holder as ForumHolder).bind(row)
            is ForumRow.Announcements -> {
                val announcementHolder = holder as AnnouncementHolder
                val selection = selectedAnnouncementUrl
                val carousel = announcementHolder.carousel
                val announcements = row.items
                // Reset the carousel only when the announcements changed.
                if (carousel.items != announcements) {
                    // Any ongoing pager scroll is stopped before the list is swapped.
                    carousel.binding.pager.stopScroll()
                    carousel.items = announcements
                    // If the remembered URL is null or missing from the new list, indexOfFirst
                    // gives -1 and the first announcement is chosen. For example, a URL matching
                    // the third item gives index 2.
                    val index = announcements.indexOfFirst { it.url == selection }
                    carousel.selected = if (index < 0) 0 else index
                    carousel.pages.notifyDataSetChanged()
                    // Jumps the layout straight to the selected page with no offset and marks it
                    // selected. It then stamps the reset time from the uptime clock as the last
                    // interaction.
                    carousel.manager.scrollToPositionWithOffset(carousel.selected, 0)
                    carousel.select(carousel.selected)
                    carousel.lastInteraction = SystemClock.uptimeMillis()
                }
            }
        }
    }

    class HeaderHolder(val binding: ItemParagraphBinding) : ViewHolder(binding.root)
    class AnnouncementHolder(val carousel: ForumAnnouncementCarousel) : ViewHolder(carousel)

    /**
     * Binds one forum entry and routes its tap through the adapter's onClick.
     */
    class ForumHolder(
        private val adapter: ForumAdapter,
        private val views: ItemForumBinding,
    ) : ViewHolder(views.root) {
        fun bind(row: ForumRow.Item) {
            val context = views.root.context
            views.root.shapeAppearanceModel = views.root.shapeAppearanceModel.toBuilder().apply {
                // Only the first row of a group rounds its top corners with a 12 dp radius, and
                // only the last row rounds its bottom. A row that is both first and last is
                // rounded on all four corners.
                val radius = if (row.first) dp(context, 12).toFloat() else 0f
                setTopLeftCornerSize(radius)
                setTopRightCornerSize(radius)
                val bottom = if (row.last) dp(context, 12).toFloat() else 0f
                setBottomLeftCornerSize(bottom)
                setBottomRightCornerSize(bottom)
            }.build()
            // The last row of a group hides its divider.
            views.divider.visible(!row.last)

            val node = row.forum
            views.icon.setImageResource(icon(node.name))
            views.name.text = node.name
            // The thread count is formatted into the forum_threads string.
            views.meta.text = views.root.context.getString(R.string.forum_threads, node.threadCount)
            views.root.setOnClickListener { adapter.onClick(node) }
        }

        /**
         * Picks an icon by substring of the forum name, checked in order, so a name matching
         * several groups takes the first. For example, a name containing both 图片 and 小说 gets the
         * image icon. A name with no match falls back to the chat icon.
         */
        private fun icon(name: String) = when {
            name.contains("图片") -> R.drawable.forum_ui_ic_image
            listOf("网站", "链接", "网盘", "应用").any(name::contains) -> R.drawable.forum_ui_ic_links
            listOf("小说", "求书", "sfw", "慎入").any(name::contains) -> R.drawable.forum_ui_ic_book
            else -> R.drawable.forum_ui_ic_chat
        }
    }

    companion object {
        private const val TypeHeader = 0
        private const val TypeItem = 1
        private const val TypeAnnouncements = 2
        /**
         * Rows match by stableId and count as unchanged only when fully equal. A changed
         * announcement list therefore rebinds the carousel, which then resets in onBindViewHolder.
         */
        val DIFF = object : DiffUtil.ItemCallback<ForumRow>() {
            override fun areItemsTheSame(old: ForumRow, new: ForumRow) = old.stableId == new.stableId
            override fun areContentsTheSame(old: ForumRow, new: ForumRow) = old == new
        }
    }
}
