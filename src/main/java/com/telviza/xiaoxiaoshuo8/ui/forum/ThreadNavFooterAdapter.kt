/*
 * Shows a single page-navigation row under the thread list when there is more than one page. The
 * row is drawn from state, and clicks are passed to the three callbacks. state has no custom
 * setter, so a new value appears only after the caller has the adapter rebind.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ItemThreadPagebarBinding

/**
 * 帖子分页导航页脚：上一页 / 下一页 / 选页，仅在总页数大于 1 时显示。
 */
class ThreadNavFooterAdapter(
    private val onPrevious: () -> Unit,
    private val onNext: () -> Unit,
    private val onPickPage: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    data class State(val page: Int, val totalPages: Int, val previousEnabled: Boolean, val nextEnabled: Boolean, val pageEnabled: Boolean)

    var state: State = State(0, 0, false, false, false)

    /**
     * Two or more pages give one row. A totalPages of 0 or 1, including the initial State, hides
     * the footer.
     */
    override fun getItemCount(): Int = if (state.totalPages > 1) 1 else 0

    /**
     * Listeners are attached once per holder and only forward to the callbacks. The enabled flags
     * set when binding stop clicks on disabled buttons.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        Holder(binding = ItemThreadPagebarBinding.inflate(
            LayoutInflater.from(parent.context), parent, false,
        ).also { binding ->
            binding.previousPage.setOnClickListener { onPrevious() }
            binding.nextPage.setOnClickListener { onNext() }
            binding.pagePicker.setOnClickListener { onPickPage() }
        })

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val binding = (holder as Holder).binding
        val context = binding.root.context
        binding.previousPage.isEnabled = state.previousEnabled
        binding.nextPage.isEnabled = state.nextEnabled
        binding.pagePicker.isEnabled = state.pageEnabled
        binding.pagePicker.alpha = if (state.pageEnabled) 1f else 0.5f
        // A page or total of 0 leaves that text empty.
        binding.pageCurrent.text = if (state.page > 0) state.page.toString() else ""
        binding.pageTotal.text = if (state.totalPages > 0) context.getString(
            R.string.forum_page_total, state.totalPages) else ""
    }

    private class Holder(
        val binding: ItemThreadPagebarBinding,
    ) : RecyclerView.ViewHolder(binding.root)
}
