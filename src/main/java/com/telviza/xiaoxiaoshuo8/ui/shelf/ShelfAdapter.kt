/*
 * Binds shelf rows to book item views, showing the title, update badge, cover, reading progress
 * and latest chapter, and forwards taps and long presses to the given callbacks. List updates go
 * through ListAdapter with DIFF, which matches rows by book url. Covers are cleared when a view is
 * recycled, so a reused view does not keep a stale image request.
 */
package com.telviza.xiaoxiaoshuo8.ui.shelf

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ItemShelfBookBinding
import com.telviza.xiaoxiaoshuo8.ui.base.loadBookCover
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader

class ShelfAdapter(
    private val imageLoader: ImageLoader,
    private val onClick: (ShelfRow) -> Unit,
    private val onLongClick: (ShelfRow) -> Unit,
) : ListAdapter<ShelfRow, RecyclerView.ViewHolder>(DIFF) {

    /**
     * Keeps the binding so that onBindViewHolder and onViewRecycled can reach child views. Both
     * cast any holder to this type, which holds because onCreateViewHolder only creates Holder.
     */
    inner class Holder(val b: ItemShelfBookBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val b = ItemShelfBookBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(b)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val b = (holder as Holder).b
        val context = b.root.context
        val row = getItem(position)
        val book = row.book.book

        b.title.text = book.title
        b.badge.visible(row.book.hasUpdate)
        imageLoader.loadBookCover(b.cover, book)

        // A known chapter title fills the shelf_progress format; a null title falls back to the
        // no-progress string.
        b.progressText.text = row.progressChapterTitle?.let {
            context.getString(R.string.shelf_progress, it)
        } ?: context.getString(R.string.shelf_progress_none)

        val latestChapter = book.latestChapter
        // A blank latest chapter hides the view, but its text is still set. A book with an update
        // uses the update wording instead of the plain latest-chapter string.
        b.latest.visible(!latestChapter.isBlank())
        b.latest.text = context.getString(
            if (row.book.hasUpdate) R.string.shelf_latest_update else R.string.book_latest,
            latestChapter,
        )

        b.root.setOnClickListener { onClick(row) }
        b.root.setOnLongClickListener {
            onLongClick(row)
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        imageLoader.clear((holder as Holder).b.cover)
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<ShelfRow>() {
            // Rows are matched by book url; contents are compared with ShelfRow equality.
            override fun areItemsTheSame(old: ShelfRow, new: ShelfRow) = old.book.book.url == new.book.book.url
            override fun areContentsTheSame(old: ShelfRow, new: ShelfRow) = old == new
        }
    }
}
