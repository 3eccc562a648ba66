/*
 * Holds the catalog screen's views, found by id below a LinearLayout root. Both inflate overloads
 * end in bind, which looks up each required view in a fixed order and stops at the first one that
 * is missing. The three-argument inflate adds the root to parent only when asked.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.telviza.xiaoxiaoshuo8.ui.base.StateView;
import com.telviza.xiaoxiaoshuo8.ui.book.CatalogFastScroller;

/**
 * Holds the catalog screen: toolbar, chapter list with its fast scroller, and the state view.
 */
public final class ActivityCatalogBinding {
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final MaterialToolbar toolbar;
    @NonNull
    public final View divider;
    @NonNull
    public final RecyclerView recycler;
    @NonNull
    public final CatalogFastScroller fastScroller;
    @NonNull
    public final StateView state;

    /**
     * The constructor is public, so a caller can build a binding from views it already holds,
     * without going through bind.
     */
    public ActivityCatalogBinding(@NonNull LinearLayout rootView, @NonNull MaterialToolbar toolbar, @NonNull View divider, @NonNull RecyclerView recycler, @NonNull CatalogFastScroller fastScroller, @NonNull StateView state) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.divider = divider;
        this.recycler = recycler;
        this.fastScroller = fastScroller;
        this.state = state;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCatalogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCatalogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the inflater from attaching; parent is still used to build the
        // root's layout params, and the addView below attaches when requested.
        View root = inflater.inflate(R.layout.activity_catalog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ActivityCatalogBinding bind(@NonNull View rootView) {
        int id;
        // In this labelled block, each failed lookup breaks out with id still holding the failed
        // id, so the code after the block can name it.
        missingId: {
            // The order toolbar, divider, recycler, fast_scroller, state decides which view is
            // reported when several are missing.
            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.divider;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = R.id.recycler;
            RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
            if (recycler == null) {
                break missingId;
            }

            id = R.id.fast_scroller;
            CatalogFastScroller fastScroller = ViewBindings.findChildViewById(rootView, id);
            if (fastScroller == null) {
                break missingId;
            }

            id = R.id.state;
            StateView state = ViewBindings.findChildViewById(rootView, id);
            if (state == null) {
                break missingId;
            }

            // This is reached only when all five lookups succeed; the cast requires the root to be
            // a LinearLayout.
            return new ActivityCatalogBinding((LinearLayout) rootView, toolbar, divider, recycler, fastScroller, state);
        }
        // getResourceName turns the numeric id into its package:type/name text for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
