/*
 * Renders a table of contents that mixes chapter rows and collapsible volume header rows from one
 * CatalogRow list. getItemViewType picks a layout per row, onCreateViewHolder inflates the
 * matching binding, and onBindViewHolder hands the row to that holder. The holder fills in text,
 * flags and click handlers. The colors provider is read on every bind, so a new palette appears on
 * rows as they rebind. The DIFF callback decides row identity by chapter url or volume id.
 */
package com.telviza.xiaoxiaoshuo8.ui.book

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ItemCatalogVolumeBinding
import com.telviza.xiaoxiaoshuo8.databinding.ItemChapterBinding
import com.telviza.xiaoxiaoshuo8.ui.base.visible

/**
 * 章节目录适配器，[CatalogRow] 异质列表：
 *   - [CatalogRow.ChapterItem] → 渲染 item_chapter（点击回调 onClick）；
 *   - [CatalogRow.VolumeHeader] → 渲染 item_catalog_volume（卷 header，点击回调 onVolumeClick）。
 * 走两档 viewType 实现 multi-type ListAdapter；行配色由 [colors] 提供，为 null 时保留布局默认色。
 */
class ChapterAdapter(
    private val onClick: (CatalogRow.ChapterItem) -> Unit,
    private val onVolumeClick: (CatalogRow.VolumeHeader) -> Unit,
    private val colors: () -> CatalogRowColors?,
) : ListAdapter<CatalogRow, RecyclerView.ViewHolder>(DIFF) {

    /**
     * Any row that is not a VolumeHeader gets the chapter type, so the two view types map
     * one-to-one onto the two holder classes.
     */
    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is CatalogRow.VolumeHeader) VIEW_TYPE_VOLUME else VIEW_TYPE_CHAPTER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_VOLUME) {
            VolumeHolder(ItemCatalogVolumeBinding.inflate(inflater, parent, false))
        } else {
            Holder(ItemChapterBinding.inflate(inflater, parent, false))
        }
    }

    /**
     * These casts hold because onCreateViewHolder chose the holder class with the same
     * VolumeHeader test that getItemViewType uses.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is CatalogRow.ChapterItem -> (holder as Holder).bind(row)
            is CatalogRow.VolumeHeader -> (holder as VolumeHolder).bind(row)
        }
    }

    /** 章节项 ViewHolder：渲染 [CatalogRow.ChapterItem]。 */
    inner class Holder(private val binding: ItemChapterBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(row: CatalogRow.ChapterItem) {
            val item = row.chapter
            binding.chapterTitle.text = item.title
            // The activated state and the badge follow isReading, and the icon follows isCached;
            // all are set on every bind, so a recycled row never keeps an old value.
            itemView.isActivated = row.isReading
            binding.badge.visible(row.isReading)
            binding.cached.visible(row.isCached)

            colors()?.let { c ->
                binding.chapterTitle.setTextColor(c.text)
                binding.badge.setBackgroundColor(c.readingBadgeBg)
                binding.badge.setTextColor(c.readingBadgeText)
                // 「已缓存」图标随正文色着色。
                binding.cached.imageTintList = android.content.res.ColorStateList.valueOf(c.text)
                // Keeps the text color's RGB and replaces its alpha with 0x1A (26 of 255, about
                // 10%). For example, text 0xFF202020 gives a 0x1A202020 tint on the reading row,
                // while other rows get 0, which is fully transparent.
                val overlay = if (row.isReading) (c.text and 0x00FFFFFF) or 0x1A000000 else 0
                // The background is rebuilt on each bind so the tint matches this row; the ripple
                // draws the palette's ripple color over that tint, with no mask layer.
                itemView.background = RippleDrawable(
                    ColorStateList.valueOf(c.ripple),
                    ColorDrawable(overlay),
                    null,
                )
            }
            // The listener is replaced on each bind so that it captures this row and not one the
            // holder showed before.
            itemView.setOnClickListener { onClick(row) }
        }
    }

    /** 卷 header ViewHolder：卷名 + 章节数 + 展开/折叠提示。 */
    inner class VolumeHolder(private val binding: ItemCatalogVolumeBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(row: CatalogRow.VolumeHeader) {
            val ctx = binding.root.context
            // A blank volume title falls back to the catalog_unassigned string.
            val title = row.title.ifBlank { ctx.getString(R.string.catalog_unassigned) }
            binding.volumeTitle.text = title
            // The hint names what a tap will do: collapse when expanded, expand when folded. It is
            // formatted into the summary together with the chapter count.
            val expandedHint = ctx.getString(
                if (row.expanded) R.string.catalog_volume_collapse else R.string.catalog_volume_expand,
            )
            binding.volumeSummary.text = ctx.getString(R.string.catalog_volume_summary, row.chapterCount, expandedHint)

            colors()?.let { c ->
                binding.volumeTitle.setTextColor(c.text)
                binding.volumeSummary.setTextColor(c.text)
                // 卷 header 背景：正文色半透 overlay。
                val overlay = (c.text and 0x00FFFFFF) or 0x10000000
                binding.root.background = RippleDrawable(
                    ColorStateList.valueOf(c.ripple),
                    ColorDrawable(overlay),
                    null,
                )
            }
            binding.root.setOnClickListener { onVolumeClick(row) }
        }
    }

    companion object {
        private const val VIEW_TYPE_CHAPTER = 0
        private const val VIEW_TYPE_VOLUME = 1

        private val DIFF = object : DiffUtil.ItemCallback<CatalogRow>() {
            // Rows of different kinds are never the same item, so a chapter replaced by a header
            // is handled as a remove plus an insert.
            override fun areItemsTheSame(oldItem: CatalogRow, newItem: CatalogRow): Boolean {
                val a = oldItem
                val b = newItem
                return when {
                    a is CatalogRow.ChapterItem && b is CatalogRow.ChapterItem -> a.chapter.url == b.chapter.url
                    a is CatalogRow.VolumeHeader && b is CatalogRow.VolumeHeader -> a.id == b.id
                    else -> false
                }
            }

            // Compares exactly the fields the holders render; a change in any of them rebinds the
            // row.
            override fun areContentsTheSame(oldItem: CatalogRow, newItem: CatalogRow): Boolean {
                val a = oldItem
                val b = newItem
                return when {
                    a is CatalogRow.ChapterItem && b is CatalogRow.ChapterItem ->
                        a.chapter.url == b.chapter.url && a.chapter.title == b.chapter.title &&
                            a.isReading == b.isReading && a.isCached == b.isCached
                    a is CatalogRow.VolumeHeader && b is CatalogRow.VolumeHeader ->
                        a.id == b.id && a.title == b.title &&
                            a.chapterCount == b.chapterCount && a.expanded == b.expanded
                    else -> false
                }
            }
        }
    }
}
