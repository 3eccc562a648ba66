/*
 * Shows private messages and notices stacked in one recycler. Each section is a SectionViews that
 * joins a header, its rows and a footer into one ConcatAdapter. onCreate combines both sections'
 * state flows and passes each state to its SectionViews.render, which rebinds the header and
 * footer and diffs the rows. Swipe-to-refresh and a new intent call request(refresh = true) on
 * both sections, while returning from an opened row refreshes only the private messages. Footer
 * taps retry, reveal more rows or ask for the next page, depending on the last rendered state.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ActivityForumListBinding
import com.telviza.xiaoxiaoshuo8.databinding.ItemFooterBinding
import com.telviza.xiaoxiaoshuo8.databinding.ItemHeaderBinding
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import kotlinx.coroutines.flow.combine

class MessageCenterActivity : AppCompatActivity() {
    /**
     * Builds and owns the adapters for one section; the Int parameters are string resource ids
     * used for the header and the footer text.
     */
    internal class SectionViews(
        activity: MessageCenterActivity,
        private val title: Int,
        private val description: Int,
        private val empty: Int,
        private val more: Int,
        private val section: MessageSection<*>,
    ) {
        /**
         * The last state given to render; footer binding and click handlers read this snapshot,
         * not the section's live flow.
         */
        private var state = MessageSectionState()
        internal val rows: ForumListAdapter
        private val header: RecyclerView.Adapter<HeaderHolder>
        private val footer: RecyclerView.Adapter<FooterHolder>
        val adapter: ConcatAdapter

        init {
            val container = activity.container()
            // The avatar shape is read through a lambda, so each call sees the current preference
            // value; the last callback does nothing.
            rows = ForumListAdapter(
                container.imageLoader,
                { activity.container().appPrefs.avatarShape.value },
                activity::openRow,
                {},
            )
            // An empty PREVENT_WHEN_EMPTY child makes the enclosing ConcatAdapters PREVENT too, so
            // the recycler holds back any saved scroll position until rows are loaded.
            rows.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
            // Always exactly one item, bound to the title and description strings.
            header = object : RecyclerView.Adapter<HeaderHolder>() {
                override fun getItemCount() = 1

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    HeaderHolder(ItemHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false))

                override fun onBindViewHolder(holder: HeaderHolder, position: Int) {
                    holder.binding.text.setText(title)
                    holder.binding.action.setText(description)
                }
            }
            footer = object : RecyclerView.Adapter<FooterHolder>() {
                override fun getItemCount() = 1

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterHolder {
                    val binding = ItemFooterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                    binding.text.setOnClickListener {
                        // A failed state takes priority: the retry passes section.failedRefresh as
                        // the refresh argument, even while a job is running; other taps are
                        // ignored while section.job is active.
                        if (state.error != null) {
                            section.request(section.failedRefresh)
                        } else if (section.job?.isActive != true) {
                            if (section.visibleCount < section.rows.size) {
                                // Reveal up to ten more already loaded rows before fetching another page.
                                section.visibleCount = (section.visibleCount.toLong() + 10)
                                    .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                                // The already loaded value is published again under the new count
                                // instead of calling request, so no fetch starts here.
                                section.publish(section.state.value.loaded)
                            } else if (!section.endReached) {
                                section.request(refresh = false)
                            }
                        }
                    }
                    // Shrinks the section back to previewSize, unless a load is running.
                    binding.collapse.setOnClickListener {
                        if (section.job?.isActive != true) {
                            section.visibleCount = section.previewSize
                            section.publish(section.state.value.loaded)
                        }
                    }
                    return FooterHolder(binding)
                }

                override fun onBindViewHolder(holder: FooterHolder, position: Int) {
                    val binding = holder.binding
                    // Branch order matters: loading hides an error, and an error hides the empty
                    // text. Example: no rows and hasMore false shows the empty string, while five
                    // rows and hasMore false show the end message.
                    binding.text.setText(
                        when {
                            state.loading -> R.string.state_loading
                            state.error != null -> R.string.shelf_error
                            state.rows.isEmpty() && !state.hasMore -> empty
                            !state.hasMore -> R.string.message_section_end
                            else -> more
                        }
                    )
                    // With previewSize 3, collapse appears once 4 or more rows are in the state.
                    binding.collapse.visible(state.rows.size > section.previewSize)
                }
            }
            adapter = ConcatAdapter(header, rows, footer)
        }

        fun render(next: MessageSectionState) {
            // Equal states are skipped, so repeated emissions cause no rebinds.
            if (state == next) return
            state = next
            header.notifyItemRangeChanged(0, 1)
            footer.notifyItemRangeChanged(0, 1)
            // submitList commits its diff later, so the footer is bound once more after the
            // commit, but only if no newer state replaced this one.
            rows.submitList(next.rows) {
                if (state == next) footer.notifyItemRangeChanged(0, 1)
            }
        }
    }

    private class HeaderHolder(val binding: ItemHeaderBinding) : RecyclerView.ViewHolder(binding.root)
    private class FooterHolder(val binding: ItemFooterBinding) : RecyclerView.ViewHolder(binding.root)

    internal lateinit var binding: ActivityForumListBinding
    private val viewModel: MessageCenterViewModel by viewModels {
        MessageCenterViewModel.Factory(container().forumRepository)
    }
    /**
     * Any result, whatever its code, triggers a private message refresh.
     */
    private val conversation = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.privateMessages.request(refresh = true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityForumListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setTitle(R.string.forum_notice)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.state.visible(false)
        val privates = SectionViews(
            this,
            R.string.forum_pm,
            R.string.message_pm_description,
            R.string.forum_pm_empty,
            R.string.message_more_pm,
            viewModel.privateMessages,
        )
        val notices = SectionViews(
            this,
            R.string.message_notices,
            R.string.message_notice_description,
            R.string.forum_notice_empty,
            R.string.message_more_notices,
            viewModel.notices,
        )
        binding.recycler.layoutManager = LinearLayoutManager(this)
        // Private messages come before notices in the single list.
        binding.recycler.adapter = ConcatAdapter(privates.adapter, notices.adapter)
        binding.recycler.itemAnimator = null
        // Pull-to-refresh starts only when the recycler cannot scroll further up.
        binding.swipe.setOnChildScrollUpCallback { _, _ -> binding.recycler.canScrollVertically(-1) }
        binding.swipe.setOnRefreshListener {
            viewModel.privateMessages.request(refresh = true)
            viewModel.notices.request(refresh = true)
        }
        // combine emits only once both flows have a value, then on every change of either one; the
        // spinner stays on while either section is loading.
        collect(
            combine(
                viewModel.privateMessages.state,
                viewModel.notices.state,
            ) { pm, notice -> pm to notice }
        ) { (pm, notice) ->
            binding.swipe.isRefreshing = pm.loading || notice.loading
            privates.render(pm)
            notices.render(notice)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is stored so later getIntent calls see it.
        setIntent(intent)
        viewModel.privateMessages.request(refresh = true)
        viewModel.notices.request(refresh = true)
    }

    // Opens the row's target; coming back refreshes the private messages.
    private fun openRow(row: ForumListRow) {
        // A null intent from rowIntent returns without launching anything, and runCatching drops
        // any exception thrown by launch.
        runCatching { conversation.launch(ForumListActivity.rowIntent(this, row) ?: return) }
    }
}
