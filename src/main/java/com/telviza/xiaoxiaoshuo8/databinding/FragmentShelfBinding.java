/*
 * Gives the shelf fragment typed fields for the views of the fragment_shelf layout. inflate
 * creates the tree and calls bind. bind finds the toolbar, refresh layout, list, state view,
 * empty-shelf group and browse view by ID in that order, then passes them to the constructor with
 * the root cast to LinearLayout. An absent ID stops bind with an exception before any binding
 * exists, so callers never receive one with an unset view.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;
import com.telviza.xiaoxiaoshuo8.ui.base.StateView;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * Holds the shelf tab's views: toolbar, pull-to-refresh list, state view and the empty-shelf view.
 */
public final class FragmentShelfBinding {
    /**
     * bind casts the layout root to LinearLayout, so changing the top element of fragment_shelf to
     * another type makes bind fail at that cast.
     */
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final View browseBooks;
    /**
     * Typed as LinearLayout, so the empty_shelf element must be one; a different type surfaces as
     * ClassCastException where bind assigns the lookup result.
     */
    @NonNull
    public final LinearLayout emptyShelf;
    @NonNull
    public final RecyclerView recycler;
    @NonNull
    public final StateView state;
    @NonNull
    public final SwipeRefreshLayout swipe;
    @NonNull
    public final MaterialToolbar toolbar;

    /**
     * Parameters follow the lookup order in bind rather than the field order above.
     */
    public FragmentShelfBinding(@NonNull LinearLayout rootView, @NonNull MaterialToolbar toolbar, @NonNull SwipeRefreshLayout swipe, @NonNull RecyclerView recycler, @NonNull StateView state, @NonNull LinearLayout emptyShelf, @NonNull View browseBooks) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.swipe = swipe;
        this.recycler = recycler;
        this.state = state;
        this.emptyShelf = emptyShelf;
        this.browseBooks = browseBooks;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentShelfBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Here the inflater uses parent only to shape the root's layout params. The next step
        // attaches by calling addView on parent, so parent must be non-null when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.fragment_shelf, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static FragmentShelfBinding bind(@NonNull View rootView) {
        // Updated before each lookup, so at a break it names the view that was not found.
        int id;
        missingId: {
            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                // Jumps past the return to the code after the block, which builds the error
                // message.
                break missingId;
            }

            id = R.id.swipe;
            SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
            if (swipe == null) {
                break missingId;
            }

            id = R.id.recycler;
            RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
            if (recycler == null) {
                break missingId;
            }

            id = R.id.state;
            StateView state = ViewBindings.findChildViewById(rootView, id);
            if (state == null) {
                break missingId;
            }

            id = R.id.empty_shelf;
            LinearLayout emptyShelf = ViewBindings.findChildViewById(rootView, id);
            if (emptyShelf == null) {
                break missingId;
            }

            id = R.id.browse_books;
            View browseBooks = ViewBindings.findChildViewById(rootView, id);
            if (browseBooks == null) {
                break missingId;
            }

            // Every one of the six lookups has found a view when control gets here.
            return new FragmentShelfBinding((LinearLayout) rootView, toolbar, swipe, recycler, state, emptyShelf, browseBooks);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // For example, if only browse_books is absent, the message carries that entry's resource
        // name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
