/*
 * Shows the book shelf as one scrolling list, with an optional overview header above the book
 * rows. The fragment collects the view model's state, overview, sort, refreshing flag and one-shot
 * events, and turns each into view changes. User actions change the view model first: the header
 * toggle, choosing a sort, pull to refresh and long-press removal. Toggling and sorting then call
 * emit() to publish the list again. The binding exists only between onCreateView and
 * onDestroyView, and update checks run whenever the shelf is both resumed and visible.
 */
package com.telviza.xiaoxiaoshuo8.ui.shelf

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.FragmentShelfBinding
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.toText
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.ui.book.CatalogActivity
import com.telviza.xiaoxiaoshuo8.ui.book.OfflineBooksActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

class ShelfFragment : Fragment() {
  val viewModel: ShelfViewModel by viewModels { ShelfViewModel.Factory(requireContext().container()) }
  var _binding: FragmentShelfBinding? = null
  /**
   * Throws if used before onCreateView or after onDestroyView has cleared _binding.
   */
  private val binding get() = _binding!!
  lateinit var headerAdapter: ShelfHeaderAdapter
  lateinit var adapter: ShelfAdapter

  override fun onCreateView(i: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    _binding = FragmentShelfBinding.inflate(i, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val app = requireContext().container()
    // The header toggles between all books and only the updated ones.
    headerAdapter = ShelfHeaderAdapter {
      // Flips the filter and asks for the list again; scrolling to 0 keeps the header and the
      // first filtered row in view.
      viewModel.onlyUpdates = !viewModel.onlyUpdates
      viewModel.emit()
      binding.recycler.scrollToPosition(0)
    }
    adapter = ShelfAdapter(
      imageLoader = app.imageLoader,
      onClick = ::openBook,
      onLongClick = ::confirmRemove,
    )
    binding.recycler.layoutManager = LinearLayoutManager(requireContext())
    // The header adapter comes first, so the header is always position 0; the insert and change
    // notices in the overview collector rely on this.
    binding.recycler.adapter = ConcatAdapter(headerAdapter, adapter)
    binding.swipe.setOnRefreshListener { viewModel.checkUpdates() }
    // Returning true while the list still has content above holds back the pull gesture, so a
    // refresh starts only from the very top.
    binding.swipe.setOnChildScrollUpCallback { _, _ -> binding.recycler.canScrollVertically(-1) }
    binding.browseBooks.setOnClickListener {
      requireActivity().findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_mall
    }
    binding.toolbar.setOnMenuItemClickListener { item ->
      when (item.itemId) {
        R.id.action_offline_books -> {
          startActivity(Intent(requireContext(), OfflineBooksActivity::class.java))
          true
        }
        R.id.action_sort -> {
          val sorts = ShelfSort.entries
          MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.shelf_sort_title)
            .setSingleChoiceItems(
              sorts.map {
                getString(
                  when (it.ordinal) {
                    0 -> R.string.shelf_sort_recent
                    1 -> R.string.shelf_sort_added
                    2 -> R.string.shelf_sort_update
                    else -> throw NoWhenBranchMatchedException()
                  },
                )
              }.toTypedArray(),
              sorts.indexOf(viewModel.sort.value),
            ) { dialog, which ->
              val sort = sorts[which]
              // Updates the view model, then saves the entry's name under "shelf_sort" and updates
              // the shared prefs flow, so renaming an entry changes what is saved.
              viewModel._sort.value = sort
              viewModel.appPrefs.prefs.edit().putString("shelf_sort", sort.name).apply()
              viewModel.appPrefs._shelfSort.value = sort
              viewModel.emit()
              dialog.dismiss()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
          true
        }
        else -> false
      }
    }

    viewLifecycleOwner.collect(viewModel.state) { state ->
      val empty = state is UiState.Empty
      binding.emptyShelf.visible(empty)
      // An empty shelf shows only the empty view; any other state lets the state view decide
      // whether the recycler shows.
      if (empty) {
        binding.state.visible(false)
        binding.recycler.visible(false)
      } else {
        binding.state.render(state, binding.recycler)
      }
      // States without content give an empty list, which clears the rows and turns off pull to
      // refresh.
      val shelf = state.contentOrNull.orEmpty()
      adapter.submitList(shelf)
      binding.swipe.isEnabled = shelf.isNotEmpty()
    }
    viewLifecycleOwner.collect(viewModel.overview) { overview ->
      if (headerAdapter.overview != overview) {
        // The first non-null overview is announced as an insert at position 0; every other change
        // is announced as a change to that item.
        val opening = headerAdapter.overview == null && overview != null
        headerAdapter.overview = overview
        if (opening) headerAdapter.notifyItemInserted(0) else headerAdapter.notifyItemChanged(0)
      }
    }
    viewLifecycleOwner.collect(viewModel.sort) { sort ->
      val label = when (sort.ordinal) {
        0 -> R.string.shelf_sort_recent
        1 -> R.string.shelf_sort_added
        2 -> R.string.shelf_sort_update
        else -> throw NoWhenBranchMatchedException()
      }
      // The safe call skips the update if the menu has no sort item.
      binding.toolbar.menu.findItem(R.id.action_sort)?.title = getString(R.string.shelf_ui_sort_description, getString(label))
    }
    viewLifecycleOwner.collect(viewModel.refreshing) { binding.swipe.isRefreshing = it }
    viewLifecycleOwner.collect(viewModel.events) { event ->
      when (event) {
        is ShelfEvent.UpdateResult -> {
          val result = event.result
          // Any failure shows the checked, updated and failed counts with a retry action;
          // otherwise a toast shows the update count or the no-update message.
          if (result.failedCount > 0) {
            Snackbar.make(binding.root, getString(R.string.shelf_update_partial, result.checkedCount, result.updatedCount, result.failedCount), Snackbar.LENGTH_LONG)
              .setAction(R.string.common_retry) { viewModel.checkUpdates() }
              .show()
          } else {
            requireContext().toast(
              if (result.updatedCount > 0) getString(R.string.shelf_update_result, result.updatedCount) else getString(R.string.shelf_no_update),
            )
          }
        }
        is ShelfEvent.Failed -> Snackbar.make(
          binding.root,
          event.error.toText(requireContext()),
          Snackbar.LENGTH_LONG,
        ).setAction(R.string.common_retry) { viewModel.checkUpdates() }.show()
      }
    }
  }

  private fun openBook(row: ShelfRow) {
    CatalogActivity.start(requireContext(), row.book.book.url, row.book.book.title)
  }

  private fun confirmRemove(row: ShelfRow) {
    MaterialAlertDialogBuilder(requireContext())
      .setMessage(R.string.shelf_remove_confirm)
      .setPositiveButton(R.string.shelf_remove) { _, _ -> viewModel.repo.removeFromShelf(row.book.book.url) }
      .setNegativeButton(R.string.common_cancel, null)
      .show()
  }

  override fun onHiddenChanged(hidden: Boolean) {
    // Together with onResume, this runs the stale check when a resumed fragment is shown, or when
    // a visible one resumes.
    if (!hidden && isResumed) viewModel.checkUpdatesIfStale()
  }

  override fun onResume() {
    super.onResume()
    viewModel.emit()
    if (!isHidden) viewModel.checkUpdatesIfStale()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // The adapters are fields that outlive the view, so they are detached before the binding is
    // dropped.
    binding.recycler.adapter = null
    _binding = null
  }
}
