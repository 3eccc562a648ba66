/*
 * Gives the mall fragment typed fields for the views of the fragment_mall layout in place of
 * separate findViewById calls. inflate builds the tree from that layout and passes its root to
 * bind. bind looks up six child views by ID, one after another, and hands them to the constructor
 * with the root cast to LinearLayout. If any ID is absent, bind throws, so a binding returned by
 * bind never holds a null field; all fields are final, so a binding stays tied to the tree it was
 * made from.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;
import com.telviza.xiaoxiaoshuo8.ui.base.StateView;

/**
 * Holds the mall tab's views: the scrolling category tab bar, the search button and the book list.
 */
public final class FragmentMallBinding {
    /**
     * Top view of the layout. bind casts its argument to LinearLayout, so if the top element is
     * another type, bind throws ClassCastException at that cast, after all lookups have passed.
     */
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final View btnSearch;
    @NonNull
    public final RecyclerView recycler;
    @NonNull
    public final StateView state;
    @NonNull
    public final SwipeRefreshLayout swipe;
    @NonNull
    public final LinearLayout tabBar;
    @NonNull
    public final HorizontalScrollView tabScroll;

    public FragmentMallBinding(@NonNull LinearLayout rootView, @NonNull HorizontalScrollView tabScroll, @NonNull LinearLayout tabBar, @NonNull View btnSearch, @NonNull SwipeRefreshLayout swipe, @NonNull RecyclerView recycler, @NonNull StateView state) {
        this.rootView = rootView;
        this.tabScroll = tabScroll;
        this.tabBar = tabBar;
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
    public static FragmentMallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Giving parent while passing false lets the inflater make layout params that suit parent
        // without attaching the view. The addView below does the attaching when asked, so
        // attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_mall, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static FragmentMallBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress, so when a lookup fails the break leaves it
        // naming that view for the error path.
        int id;
        missingId: {
            id = R.id.tab_scroll;
            HorizontalScrollView tabScroll = ViewBindings.findChildViewById(rootView, id);
            if (tabScroll == null) {
                // Leaves the labelled block, skipping the remaining lookups and the return.
                break missingId;
            }

            id = R.id.tab_bar;
            LinearLayout tabBar = ViewBindings.findChildViewById(rootView, id);
            if (tabBar == null) {
                break missingId;
            }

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

            // Reached only when all six lookups succeed; the arguments follow the constructor's
            // order, not the field order.
            return new FragmentMallBinding((LinearLayout) rootView, tabScroll, tabBar, btnSearch, swipe, recycler, state);
        }
        // getResourceName gives the full package:type/entry name, so the message shows, for
        // example, the tab_scroll entry rather than a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
