/*
 * Binds the download history screen from a CoordinatorLayout root. Its single inflate both
 * inflates without a parent and finds the four child views, so there is no separate bind step.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.telviza.xiaoxiaoshuo8.R;

/**
 * Holds the download history screen: toolbar, search box, list and the empty text.
 */
public final class ActivityDownloadHistoryBinding {
  /**
   * Fields are public and final, and each is set once by the constructor.
   */
  @NonNull public final CoordinatorLayout rootView;
  @NonNull public final MaterialToolbar toolbar;
  @NonNull public final TextInputEditText search;
  @NonNull public final RecyclerView list;
  @NonNull public final TextView empty;

  public ActivityDownloadHistoryBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialToolbar toolbar, @NonNull TextInputEditText search,
      @NonNull RecyclerView list, @NonNull TextView empty) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.search = search;
    this.list = list;
    this.empty = empty;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDownloadHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_ attributes are not turned into layout params.
    View root = inflater.inflate(R.layout.activity_download_history, null, false);
    // findChildViewById searches only below root, not the root itself; each result goes to the
    // constructor as found.
    MaterialToolbar toolbar = ViewBindings.findChildViewById(root, R.id.toolbar);
    TextInputEditText search = ViewBindings.findChildViewById(root, R.id.search);
    RecyclerView list = ViewBindings.findChildViewById(root, R.id.list);
    TextView empty = ViewBindings.findChildViewById(root, R.id.empty);
    // The cast requires the layout root to be a CoordinatorLayout.
    return new ActivityDownloadHistoryBinding((CoordinatorLayout) root, toolbar, search, list, empty);
  }
}
