/*
 * Renders one optional header row above the shelf list, showing a book or update count and a
 * button that toggles between the two views. The row exists only while overview is non-null, and
 * clicks are passed to the onUpdates callback.
 */
package com.telviza.xiaoxiaoshuo8.ui.shelf

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ShelfHeaderBinding
import com.telviza.xiaoxiaoshuo8.ui.base.visible

class ShelfHeaderAdapter(
    private val onUpdates: () -> Unit,
) : RecyclerView.Adapter<ShelfHeaderAdapter.Holder>() {
    /**
     * Assigning this does not notify the adapter; the caller must refresh it so the row count
     * changes between 0 and 1.
     */
    var overview: ShelfOverview? = null

    // The header row is only shown once an overview is available.
    override fun getItemCount(): Int = if (overview == null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(
        b = ShelfHeaderBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false,
        ),
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val current = overview ?: return
        val context = holder.b.root.context
        val binding = holder.b
        // In updates-only mode the label shows the update count and the button offers all books;
        // otherwise the roles swap.
        binding.bookCount.text = if (current.onlyUpdates) {
            context.getString(R.string.shelf_update_result, current.updateCount)
        } else {
            context.getString(R.string.shelf_ui_all_books, current.bookCount)
        }
        // With updateCount 0 the button is hidden in either mode.
        binding.updateAction.visible(current.updateCount > 0)
        binding.updateAction.text = if (current.onlyUpdates) {
            context.getString(R.string.shelf_ui_show_all, current.bookCount)
        } else {
            context.getString(R.string.shelf_ui_updates, current.updateCount)
        }
        // The adapter never changes onlyUpdates itself; switching happens only through onUpdates.
        binding.updateAction.setOnClickListener { onUpdates() }
    }

    inner class Holder(
        val b: ShelfHeaderBinding,
    ) : RecyclerView.ViewHolder(b.root)
}
