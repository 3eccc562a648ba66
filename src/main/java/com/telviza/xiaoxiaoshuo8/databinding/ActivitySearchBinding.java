/*
 * Wraps the search layout by inflating it and finding five views by ID: the toolbar, the keyword
 * EditText, the history ChipGroup, the result list and the state view. It holds them in final
 * fields. Both inflate overloads delegate to bind, which produces a complete binding or throws a
 * NullPointerException naming the first view not found. The root must be a LinearLayout.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.ChipGroup;
import com.telviza.xiaoxiaoshuo8.ui.base.StateView;

/**
 * Holds the book search screen: toolbar with the keyword field, history chips, results and state view.
 */
public final class ActivitySearchBinding {
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final MaterialToolbar toolbar;
    @NonNull
    public final EditText searchInput;
    @NonNull
    public final ChipGroup historyGroup;
    @NonNull
    public final RecyclerView recycler;
    @NonNull
    public final StateView state;

    /**
     * Assigns the views in the order given, with no checks. The annotations do not stop a direct
     * caller from passing null.
     */
    public ActivitySearchBinding(@NonNull LinearLayout rootView, @NonNull MaterialToolbar toolbar, @NonNull EditText searchInput, @NonNull ChipGroup historyGroup, @NonNull RecyclerView recycler, @NonNull StateView state) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.searchInput = searchInput;
        this.historyGroup = historyGroup;
        this.recycler = recycler;
        this.state = state;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root gets no layout params from its layout_ attributes until
        // it is added to a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_search, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ActivitySearchBinding bind(@NonNull View rootView) {
        // Lookups go toolbar, search_input, history_group, recycler, state, and id tracks the
        // current one so the message after a break names it. If search_input is missing, toolbar
        // has already been found, but the error reports R.id.search_input.
        int id;
        missingId: {
            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.search_input;
            EditText searchInput = ViewBindings.findChildViewById(rootView, id);
            if (searchInput == null) {
                break missingId;
            }

            id = R.id.history_group;
            ChipGroup historyGroup = ViewBindings.findChildViewById(rootView, id);
            if (historyGroup == null) {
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

            // Reached only when all five lookups returned views. The root cast can still throw
            // ClassCastException if the layout's top element is not a LinearLayout.
            return new ActivitySearchBinding((LinearLayout) rootView, toolbar, searchInput, historyGroup, recycler, state);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
