/*
 * Shows a flat list of BookRow values as section headers and book entries, with four layouts for
 * books. getItemViewType picks a layout code for each row, onCreateViewHolder turns that code into
 * a holder with its binding, and onBindViewHolder fills the holder from the row at the same
 * position. When a new list is submitted, ListAdapter uses the DIFF callback to work out the
 * changes. onViewRecycled clears the covers that binding loaded. The imageLoader and the onClick
 * callback are shared by every holder.
 */
package com.telviza.xiaoxiaoshuo8.ui.mall

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ItemBookCardBinding
import com.telviza.xiaoxiaoshuo8.databinding.ItemBookCompactBinding
import com.telviza.xiaoxiaoshuo8.databinding.ItemBookRankedBinding
import com.telviza.xiaoxiaoshuo8.databinding.ItemBookRecommendationBinding
import com.telviza.xiaoxiaoshuo8.databinding.ItemParagraphBinding
import com.telviza.xiaoxiaoshuo8.model.Book
import com.telviza.xiaoxiaoshuo8.model.BookSection
import com.telviza.xiaoxiaoshuo8.ui.base.loadBookCover
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader

/**
 * compactRecommendations moves Cards-style rows from the card layout to the recommendation layout,
 * and onClick receives the book of a tapped row.
 */
class BookListAdapter(
    private val imageLoader: ImageLoader,
    private val compactRecommendations: Boolean = false,
    private val onClick: (Book) -> Unit,
) : ListAdapter<BookRow, RecyclerView.ViewHolder>(DIFF) {

    companion object {
        /**
         * The view type codes are only compared with each other, so their numbers carry no order
         * or meaning, but each code must stay distinct.
         */
        const val VIEW_HEADER = 0
        const val VIEW_CARD = 1
        const val VIEW_RANKED = 3
        const val VIEW_COMPACT = 2
        const val VIEW_RECOMMENDATION = 4

        val DIFF = object : DiffUtil.ItemCallback<BookRow>() {
            override fun areItemsTheSame(oldItem: BookRow, newItem: BookRow): Boolean =
                when {
                    // Rows match only when both scope and book url agree, so the same book in two
                    // sections counts as two distinct rows.
                    oldItem is BookRow.Item && newItem is BookRow.Item ->
                        oldItem.scope == newItem.scope &&
                            oldItem.book.url == newItem.book.url
                    // Headers match by scope and title, and a header never matches an item, so a
                    // row that changes kind is handled as a removal plus an insertion.
                    oldItem is BookRow.Header && newItem is BookRow.Header ->
                        oldItem.scope == newItem.scope && oldItem.title == newItem.title
                    else -> false
                }

            // Data class equality compares every field, so a change to rank, style or any book
            // field rebinds that row.
            override fun areContentsTheSame(oldItem: BookRow, newItem: BookRow): Boolean =
                oldItem == newItem
        }
    }

    override fun getItemViewType(position: Int): Int =
        when (val row = getItem(position)) {
            is BookRow.Header -> VIEW_HEADER
            is BookRow.Item -> when (row.style) {
                BookSection.Style.Cards -> {
                    // With compactRecommendations true, a Cards item gets VIEW_RECOMMENDATION (4);
                    // with it false, the same row gets VIEW_CARD (1).
                    if (compactRecommendations) VIEW_RECOMMENDATION else VIEW_CARD
                }
                BookSection.Style.Compact -> VIEW_COMPACT
                BookSection.Style.Ranked -> VIEW_RANKED
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any code not matched above, VIEW_COMPACT included, falls through to the compact layout.
        return when (viewType) {
            VIEW_HEADER -> HeaderHolder(ItemParagraphBinding.inflate(inflater, parent))
            VIEW_CARD -> CardHolder(ItemBookCardBinding.inflate(inflater, parent, false))
            VIEW_RECOMMENDATION -> {
                RecommendationHolder(ItemBookRecommendationBinding.inflate(inflater, parent, false))
            }
            VIEW_RANKED -> RankedHolder(ItemBookRankedBinding.inflate(inflater, parent, false))
            else -> CompactHolder(ItemBookCompactBinding.inflate(inflater, parent, false))
        }
    }

    /**
     * Each branch casts the row at this position to the row type that getItemViewType mapped to
     * this holder's view type. The casts hold because holders are only created from those view
     * types.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderHolder -> {
                val row = getItem(position) as BookRow.Header
                holder.binding.paragraph.text = row.title
            }
            is CardHolder -> {
                val row = getItem(position) as BookRow.Item
                val book = row.book
                holder.binding.title.text = book.title
                // The author line is formatted even when the author is blank; only its visibility
                // depends on whether it has content.
                holder.binding.author.visible(book.author.isNotBlank())
                holder.binding.author.text = holder.binding.root.context.getString(
                    R.string.book_author,
                    book.author,
                )
                holder.binding.intro.visible(book.intro.isNotBlank())
                // Line breaks in the intro become spaces, so "a\nb" shows as "a b".
                holder.binding.intro.text = book.intro.replace('\n', ' ')
                imageLoader.loadBookCover(holder.binding.cover, book)
                // The listener is replaced on every bind, so a recycled view reports the book it
                // now shows rather than an earlier one.
                holder.binding.root.setOnClickListener { onClick(book) }
            }
            is RecommendationHolder -> {
                val row = getItem(position) as BookRow.Item
                val book = row.book
                holder.binding.title.text = book.title
                holder.binding.author.visible(book.author.isNotBlank())
                holder.binding.author.text = holder.binding.root.context.getString(
                    R.string.book_author,
                    book.author,
                )
                holder.binding.intro.visible(book.intro.isNotBlank())
                holder.binding.intro.text = book.intro.replace('\n', ' ')
                imageLoader.loadBookCover(holder.binding.cover, book)
                holder.binding.root.setOnClickListener { onClick(book) }
            }
            is CompactHolder -> {
                val row = getItem(position) as BookRow.Item
                val book = row.book
                holder.binding.title.text = book.title
                imageLoader.loadBookCover(holder.binding.cover, book)
                holder.binding.author.text = book.author
                holder.binding.author.visible(book.author.isNotBlank())
                holder.binding.latest.visible(book.latestChapter.isNotBlank())
                holder.binding.latest.text = holder.binding.root.context.getString(
                    R.string.book_latest,
                    book.latestChapter,
                )
                holder.binding.root.setOnClickListener { onClick(book) }
            }
            is RankedHolder -> {
                val item = getItem(position) as BookRow.Item
                val book = item.book
                holder.binding.rank.text = holder.binding.root.context.getString(
                    R.string.catalog_rank_number,
                    item.rank,
                )
                // Ranks of 3 or less get the primary color and all others the tertiary text color,
                // so rank 3 is highlighted and rank 4 is not.
                holder.binding.rank.setTextColor(
                    holder.binding.root.context.getColor(
                        if (item.rank <= 3) R.color.primary else R.color.text_tertiary,
                    ),
                )
                holder.binding.title.text = book.title
                imageLoader.loadBookCover(holder.binding.cover, book)
                holder.binding.author.text = book.author
                holder.binding.author.visible(book.author.isNotBlank())
                holder.binding.root.setOnClickListener { onClick(book) }
            }
        }
    }

    /**
     * When a view is recycled, the image loader clears the cover view of every holder type that
     * has one, before the holder is reused for another row; header holders have no cover and are
     * skipped.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is CardHolder -> imageLoader.clear(holder.binding.cover)
            is RecommendationHolder -> imageLoader.clear(holder.binding.cover)
            is CompactHolder -> imageLoader.clear(holder.binding.cover)
            is RankedHolder -> imageLoader.clear(holder.binding.cover)
        }
    }

    /**
     * Each holder keeps only its view binding, which gives binding code direct access to the
     * layout's views.
     */
    private class HeaderHolder(val binding: ItemParagraphBinding) :
        RecyclerView.ViewHolder(binding.root)

    private class CardHolder(val binding: ItemBookCardBinding) :
        RecyclerView.ViewHolder(binding.root)

    private class RankedHolder(val binding: ItemBookRankedBinding) :
        RecyclerView.ViewHolder(binding.root)

    private class CompactHolder(val binding: ItemBookCompactBinding) :
        RecyclerView.ViewHolder(binding.root)

    private class RecommendationHolder(val binding: ItemBookRecommendationBinding) :
        RecyclerView.ViewHolder(binding.root)
}
