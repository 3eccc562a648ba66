/*
 * Gathers the views of the activity_forum_list layout into final fields so callers can use them
 * directly. There is no separate bind method: inflate builds the tree and does every lookup
 * itself, passing the results to the constructor only when all are found. The included search bar
 * is not stored as a view; it is wrapped in its own ViewForumSearchBarBinding, which this class
 * creates partway through the lookups. A missing ID aborts the whole binding with a
 * NullPointerException naming that ID.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;
import com.telviza.xiaoxiaoshuo8.ui.base.StateView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

public final class ActivityForumListBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final NestedScrollView discovery;

  @NonNull
  public final TextView discoveryHint;

  @NonNull
  public final TextView discoveryTitle;

  /**
   * Bound as a plain View, so any view class under this ID is accepted.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TabLayout modeTabs;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final TextView resultSummary;

  /**
   * searchBar holds the binding of the included search bar, not that view itself.
   */
  @NonNull
  public final ViewForumSearchBarBinding searchBar;

  @NonNull
  public final TextView searchStatus;

  @NonNull
  public final StateView state;

  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Assigns each argument to its field with no checks. The search bar argument must already be a
   * built nested binding, not a raw view.
   */
  public ActivityForumListBinding(@NonNull LinearLayout rootView,
      @NonNull NestedScrollView discovery, @NonNull TextView discoveryHint,
      @NonNull TextView discoveryTitle, @NonNull View divider, @NonNull TabLayout modeTabs,
      @NonNull RecyclerView recycler, @NonNull TextView resultSummary,
      @NonNull ViewForumSearchBarBinding searchBar, @NonNull TextView searchStatus, @NonNull StateView state,
      @NonNull SwipeRefreshLayout swipe, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.discovery = discovery;
    this.discoveryHint = discoveryHint;
    this.discoveryTitle = discoveryTitle;
    this.divider = divider;
    this.modeTabs = modeTabs;
    this.recycler = recycler;
    this.resultSummary = resultSummary;
    this.searchBar = searchBar;
    this.searchStatus = searchStatus;
    this.state = state;
    this.swipe = swipe;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached (null parent, attachToRoot false), then looks each ID up in the new tree. id
   * is updated before every lookup so the throw below names the first one missing.
   */
  @NonNull
  public static ActivityForumListBinding inflate(@NonNull LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.activity_forum_list, null, false);
    int id;
    // Any break skips straight to the throw; the return inside is reached only after the last
    // lookup, toolbar, succeeds.
    missingId: {
      id = R.id.discovery;
      // The explicit cast here and in the lookups below matches the declared type. A view of
      // another class under this ID throws ClassCastException instead of counting as missing.
      NestedScrollView discovery = (NestedScrollView) ViewBindings.findChildViewById(root, id);
      if (discovery == null) {
        break missingId;
      }

      id = R.id.discovery_hint;
      TextView discoveryHint = (TextView) ViewBindings.findChildViewById(root, id);
      if (discoveryHint == null) {
        break missingId;
      }

      id = R.id.discovery_title;
      TextView discoveryTitle = (TextView) ViewBindings.findChildViewById(root, id);
      if (discoveryTitle == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(root, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.mode_tabs;
      TabLayout modeTabs = (TabLayout) ViewBindings.findChildViewById(root, id);
      if (modeTabs == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = (RecyclerView) ViewBindings.findChildViewById(root, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.result_summary;
      TextView resultSummary = (TextView) ViewBindings.findChildViewById(root, id);
      if (resultSummary == null) {
        break missingId;
      }

      id = R.id.search_bar;
      // The included layout's top view is found first and only then handed to
      // ViewForumSearchBarBinding.bind. A missing search_bar is therefore reported under its own
      // ID before the nested binding does any lookups, and the lookups after this point wait for
      // bind to return.
      View searchBar = ViewBindings.findChildViewById(root, id);
      if (searchBar == null) {
        break missingId;
      }
      ViewForumSearchBarBinding binding_searchBar = ViewForumSearchBarBinding.bind(searchBar);

      id = R.id.search_status;
      TextView searchStatus = (TextView) ViewBindings.findChildViewById(root, id);
      if (searchStatus == null) {
        break missingId;
      }

      id = R.id.state;
      StateView state = (StateView) ViewBindings.findChildViewById(root, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.swipe;
      SwipeRefreshLayout swipe = (SwipeRefreshLayout) ViewBindings.findChildViewById(root, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(root, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, which throws ClassCastException if the layout's top
      // element is another type.
      return new ActivityForumListBinding((LinearLayout) root, discovery, discoveryHint,
          discoveryTitle, divider, modeTabs, recycler, resultSummary, binding_searchBar,
          searchStatus, state, swipe, toolbar);
    }
    // getResourceName turns the last id tried into its package:type/entry name for the message.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
