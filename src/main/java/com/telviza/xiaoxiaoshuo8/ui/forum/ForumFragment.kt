/*
 * Hosts the forum index list. The view model's state feeds the adapter, the swipe indicator and
 * the state view. Clicks open a board's thread list, an announcement's target or the search
 * screen. The binding exists only between onCreateView and onDestroyView.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import com.telviza.xiaoxiaoshuo8.databinding.FragmentForumBinding
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container

/** The forum tab: announcements and the boards of the forum index, grouped by section; a search of the whole forum. */
class ForumFragment : Fragment() {

    private var _binding: FragmentForumBinding? = null
    /**
     * Throws if used outside the view's lifetime; _binding is nulled in onDestroyView so the
     * destroyed views are not held.
     */
    private val binding get() = _binding!!

    private val viewModel by viewModels<ForumViewModel> {
        viewModelFactory { initializer { ForumViewModel(requireContext().container().forumRepository) } }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentForumBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = ForumAdapter(
            onClick = { forum -> startActivity(threadListIntent(requireContext(), forum.fid, forum.name)) },
            onAnnouncementClick = { announcement -> open(requireContext(), announcement) },
        )
        binding.btnSearch.setOnClickListener { startActivity(ForumListActivity.intent(requireContext(), ForumListMode.Search)) }
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        binding.recycler.adapter = adapter
        // A swipe requests a refresh, while the state view's retry loads without the refresh flag.
        binding.swipe.setOnRefreshListener { viewModel.load(refresh = true) }
        binding.state.onRetry = { viewModel.load(refresh = false) }
        // Collected with the view lifecycle, so updates stop when the views are destroyed.
        viewLifecycleOwner.collect(viewModel.state) { state ->
            adapter.submitList(state.contentOrNull)
            // The spinner shows only while a Content state is refreshing; any other state hides
            // it.
            binding.swipe.isRefreshing = (state as? UiState.Content)?.refreshing == true
            binding.state.render(state, binding.recycler)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
