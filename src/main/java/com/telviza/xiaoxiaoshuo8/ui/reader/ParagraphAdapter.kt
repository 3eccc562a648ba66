/*
 * Shows chapter text as RecyclerView rows, one TextView per title or paragraph row, styled at bind
 * time from the adapter's mutable text settings. Each row's touch and click listeners share one
 * flag, so a tap reaches onTap only when no selection existed at touch-down and none remains after
 * it. Rows are compared by equality alone.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ItemParagraphBinding
import kotlin.jvm.internal.Ref

class ParagraphAdapter(
    val onTap: () -> Unit,
) : ListAdapter<ParagraphRow, ParagraphAdapter.Holder>(DIFF) {
    var committedRevision: Long = 0L
    var submittedChapterUrl: String? = null
    var submittedTitle: String? = null
    var submittedParagraphs: List<String>? = null
    var onCommitted: (() -> Unit)? = null
    /**
     * These settings are read only while a row is bound, so a change shows on a row only once that
     * row is bound again.
     */
    var textColor: Int = 0
    var fontSizeSp = 19f
    var lineSpacing = 1.5f
    var paraSpacing = 0.6f
    var bodyFace: Typeface = Typeface.DEFAULT
    var titleFace: Typeface = Typeface.DEFAULT_BOLD
    var revision: Long = 0L

    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is ParagraphRow.Title) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val root = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_paragraph, parent, false) as TextView
        val holder = Holder(ItemParagraphBinding.bind(root))
        val textView = holder.binding.paragraph
        val duringSelection = Ref.BooleanRef()
        textView.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // Recorded at touch-down, because the touch that clears a selection could
                // otherwise look like a plain tap by the time the click fires.
                duringSelection.element = textView.hasSelection()
            }
            // Returning false leaves the event to the TextView's own handling, including selection
            // and click.
            false
        }
        // A tap only reaches the reader when no selection was active.
        textView.setOnClickListener {
            if (!duringSelection.element && !textView.hasSelection()) onTap()
        }
        return holder
    }

    /** Applies the current text settings to the row at [position]. */
    private fun bindBoundPosition(holder: Holder, position: Int) {
        val row = getItem(position)
        val title = row is ParagraphRow.Title
        val density = holder.itemView.resources.displayMetrics.density
        // Bottom padding in pixels: 19 sp, factor 0.6 and density 2.0 give 22.8, truncated to 22;
        // a title row gets 22 * 1.6 = 35.2, truncated to 35.
        val spacing = (fontSizeSp * paraSpacing * density).toInt()
        holder.binding.paragraph.apply {
            text = if (title) (row as ParagraphRow.Title).text else "\u3000\u3000" + row.text
            textSize = fontSizeSp + if (title) 3f else 0f
            typeface = if (title) titleFace else bodyFace
            setLineSpacing(0f, lineSpacing)
            setTextColor(textColor)
            setPadding(
                0,
                0,
                0,
                if (title) (spacing * 1.6f).toInt() else spacing,
            )
            // Turning selectability off and back on in a posted task resets any selection state
            // the recycled view carried.
            setTextIsSelectable(false)
            post { setTextIsSelectable(true) }
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) = bindBoundPosition(holder, position)

    /** submitList 完成：记下已提交的版本，并执行等待它的回调。 */
    fun onSubmitDone(revision: Long) = VersionCommitRunnable(this, revision, 1).run()

    class Holder(val binding: ItemParagraphBinding) : RecyclerView.ViewHolder(binding.root)

    companion object {
        val DIFF: DiffUtil.ItemCallback<ParagraphRow> = object : DiffUtil.ItemCallback<ParagraphRow>() {
            // Both checks use equality, so an edited row is diffed as a removal plus an insertion
            // rather than as an in-place change.
            override fun areItemsTheSame(oldItem: ParagraphRow, newItem: ParagraphRow): Boolean = oldItem == newItem

            override fun areContentsTheSame(oldItem: ParagraphRow, newItem: ParagraphRow): Boolean = oldItem == newItem
        }
    }
}
