/*
 * Shows a bookstore screen: a scrollable row of category tabs built from JieqiSite.CATEGORIES
 * above a pull-to-refresh book list. Tab clicks, pull-to-refresh and retry call into
 * MallViewModel. Collecting its state and categoryIndex flows renders the list and highlights the
 * selected tab. On a tab click the fragment writes the view model's mutable fields directly: with
 * a cached list it cancels the running job, bumps requestGeneration and shows the cache, and
 * otherwise it calls load.
 */
package com.telviza.xiaoxiaoshuo8.ui.mall

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.jieqi.JieqiSite
import com.telviza.xiaoxiaoshuo8.databinding.FragmentMallBinding
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.dp
import com.telviza.xiaoxiaoshuo8.ui.book.BookDetailActivity
import com.telviza.xiaoxiaoshuo8.ui.search.SearchActivity
import kotlin.math.max

/**
 * 书城：分类 Tab + 每个 Tab 的书籍列表，可切换刷新。
 */
class MallFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window.
     */
    private var _binding: FragmentMallBinding? = null
    private val binding get() = _binding!!

    private val viewModel: MallViewModel by viewModels {
        MallViewModel.Factory(
            requireContext().container(),
        )
    }

    private lateinit var adapter: BookListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentMallBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the adapter stops the adapter, which the fragment keeps, from holding the
        // destroyed RecyclerView.
        binding.recycler.adapter = null
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val container = requireContext().container()
        // Tapping a book opens its detail screen with the book's url and title.
        adapter = BookListAdapter(container.imageLoader, true) { book ->
            startActivity(BookDetailActivity.intent(requireContext(), book.url, book.title))
        }
        binding.recycler.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@MallFragment.adapter
            setHasFixedSize(false)
            itemAnimator = null
        }

        binding.btnSearch.setOnClickListener {
            startActivity(Intent(requireContext(), SearchActivity::class.java))
        }

        // The swipe gesture only starts when the list is scrolled to its top, because
        // canScrollVertically(-1) is true while content lies above.
        binding.swipe.setOnChildScrollUpCallback { _, _ -> binding.recycler.canScrollVertically(-1) }
        // A pull forces a reload of the current category, while retry loads it without force.
        binding.swipe.setOnRefreshListener { viewModel.load(viewModel.categoryIndex.value, force = true) }
        binding.state.onRetry = { viewModel.load(viewModel.categoryIndex.value, force = false) }

        // 分类 Tab：按下态 + 缓存命中时直接切换
        if (binding.tabBar.childCount <= 0) {
            JieqiSite.CATEGORIES.forEachIndexed { index, cat ->
                val tv = TextView(requireContext()).apply {
                    setText(cat.nameRes)
                    textSize = 15f
                    gravity = Gravity.CENTER
                    minHeight = dp(48)
                    maxLines = 1
                    setPadding(dp(12), dp(10), dp(12), dp(10))
                    isClickable = true
                    isFocusable = true
                    background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_category_tab)
                    foreground = ContextCompat.getDrawable(requireContext(), R.drawable.fg_category_tab_ripple)
                    setTextColor(AppCompatResources.getColorStateList(requireContext(), R.color.category_tab_text))
                    setOnClickListener {
                        val vm = viewModel
                        // Re-tapping the selected tab does nothing only while content is shown; in
                        // loading, empty or error states it falls through and loads or shows the
                        // cache again.
                        if (index == vm._categoryIndex.value &&
                            vm._state.value is UiState.Content
                        ) {
                            return@setOnClickListener
                        }
                        vm._categoryIndex.value = index
                        val cached = vm.cache[index]
                        if (cached != null) {
                            // 命中缓存：取消进行中的请求，直接展示缓存列表
                            vm.job?.cancel()
                            vm.requestGeneration += 1
                            // A cached empty list shows the Empty state rather than an empty
                            // Content list.
                            vm._state.value = if (cached.isEmpty()) UiState.Empty(null) else UiState.Content(cached, false)
                        } else {
                            vm.load(index, force = false)
                        }
                    }
                }
                binding.tabBar.addView(tv)
            }
            applySelection(viewModel.categoryIndex.value)
        }

        viewLifecycleOwner.collect(viewModel.state) { state ->
            val b = binding
            // The spinner stays on only for Content flagged as refreshing; every other state hides
            // it.
            b.swipe.isRefreshing = (state as? UiState.Content)?.refreshing == true
            if (state is UiState.Content) {
                // 异步提交，回调里确认绑定与状态未变再渲染
                adapter.submitList(state.data) {
                    // submitList diffs asynchronously, so the callback may arrive after the view
                    // is destroyed or a newer state is emitted; the identity checks skip those
                    // stale renders.
                    if (_binding === b && viewModel.state.value === state) {
                        b.state.render(state, b.recycler)
                    }
                }
            } else {
                b.state.render(state, b.recycler)
                // Non-content states clear the list after rendering the state view.
                adapter.submitList(null)
            }
        }
        viewLifecycleOwner.collect(viewModel.categoryIndex) { applySelection(it) }
    }

    private fun applySelection(index: Int) {
        // An index with no matching tab returns early and leaves the selection unchanged.
        val tab = binding.tabBar.getChildAt(index) ?: return
        for (i in 0 until binding.tabBar.childCount) {
            (binding.tabBar.getChildAt(i) as TextView).apply {
                isSelected = i == index
                setTypeface(null, if (i == index) Typeface.BOLD else Typeface.NORMAL)
            }
        }
        val tabBar = binding.tabBar
        val scroll = binding.tabScroll
        // Before layout, the tab positions are not yet valid, so scrolling waits for doOnLayout
        // and re-checks isSelected in case another tab was chosen meanwhile.
        if (!tabBar.isLaidOut || tabBar.isLayoutRequested) {
            tabBar.doOnLayout {
                if (tab.isSelected) {
                    val target = tab.left + tab.width / 2 - scroll.width / 2
                    scroll.smoothScrollTo(max(0, target), 0)
                }
            }
        } else if (tab.isSelected) {
            // Centers the tab: left 300, width 100, scroll width 400 gives 300+50-200=150; for a
            // tab at left 0 the result of -150 is clamped to 0.
            val target = tab.left + tab.width / 2 - scroll.width / 2
            scroll.smoothScrollTo(max(0, target), 0)
        }
    }
}
