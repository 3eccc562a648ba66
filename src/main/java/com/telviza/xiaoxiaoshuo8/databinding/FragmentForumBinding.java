/*
 * Wraps the forum tab layout, finding a search view, a SwipeRefreshLayout, a RecyclerView and a
 * state view under a LinearLayout root. The only inflate overload takes a parent and an attach
 * flag. It hands the inflated root to bind, which fills every field or throws naming the first
 * missing ID.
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

/**
 * Holds the forum tab's views: the search button, the pull-to-refresh board list and its state view.
 */
public final class FragmentForumBinding {
    @NonNull
    public final LinearLayout rootView;
    /**
     * Plain View type, so the lookup accepts any view carrying btn_search.
     */
    @NonNull
    public final View btnSearch;
    @NonNull
    public final RecyclerView recycler;
    @NonNull
    public final StateView state;
    @NonNull
    public final SwipeRefreshLayout swipe;

    /**
     * Parameter order differs from field order: swipe comes before recycler here, matching the
     * lookup order in bind. A direct caller must follow this signature, not the field list.
     */
    public FragmentForumBinding(@NonNull LinearLayout rootView, @NonNull View btnSearch, @NonNull SwipeRefreshLayout swipe, @NonNull RecyclerView recycler, @NonNull StateView state) {
        this.rootView = rootView;
        this.btnSearch = btnSearch;
        this.swipe = swipe;
        this.recycler = recycler;
        this.state = state;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentForumBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is used only for layout params here. When attachToParent is true, parent must be
        // non-null, since addView is called on it directly.
        View root = inflater.inflate(R.layout.fragment_forum, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static FragmentForumBinding bind(@NonNull View rootView) {
        // Lookups run btn_search, swipe, recycler, state. If swipe is missing, the break leaves id
        // at R.id.swipe even though btn_search was already found.
        int id;
        missingId: {
            id = R.id.btn_search;
            View btnSearch = ViewBindings.findChildViewById(rootView, id);
            if (btnSearch == null) {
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

            // The cast to LinearLayout runs only after all four views are found, so a wrong root
            // type throws ClassCastException instead of the missing-view exception.
            return new FragmentForumBinding((LinearLayout) rootView, btnSearch, swipe, recycler, state);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
