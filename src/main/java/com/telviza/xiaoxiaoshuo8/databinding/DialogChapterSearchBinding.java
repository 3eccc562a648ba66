/*
 * Inflates the chapter search dialog layout and finds its TextInputLayout and TextInputEditText by
 * ID under a FrameLayout root. Both inflate overloads end in bind, which returns the binding only
 * when both views exist and otherwise throws naming the missing one.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Holds the one search field of the chapter search dialog.
 */
public final class DialogChapterSearchBinding {
    @NonNull
    public final FrameLayout rootView;
    @NonNull
    public final TextInputLayout searchInputLayout;
    @NonNull
    public final TextInputEditText searchInput;

    public DialogChapterSearchBinding(@NonNull FrameLayout rootView, @NonNull TextInputLayout searchInputLayout, @NonNull TextInputEditText searchInput) {
        this.rootView = rootView;
        this.searchInputLayout = searchInputLayout;
        this.searchInput = searchInput;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogChapterSearchBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root's layout_ attributes produce no layout params until
        // the view is added to a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogChapterSearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_chapter_search, parent, false);
        if (attachToParent) {
            // Runs only when attachToParent is true, and then parent must be non-null, since
            // addView is called on it directly.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static DialogChapterSearchBinding bind(@NonNull View rootView) {
        // The outer layout is checked before the field inside it, so when both are absent the
        // message names search_input_layout, the first ID tried.
        int id;
        missingId: {
            id = R.id.search_input_layout;
            TextInputLayout searchInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (searchInputLayout == null) {
                break missingId;
            }

            id = R.id.search_input;
            TextInputEditText searchInput = ViewBindings.findChildViewById(rootView, id);
            if (searchInput == null) {
                break missingId;
            }

            // The FrameLayout cast runs after both lookups, so a different root type throws
            // ClassCastException instead.
            return new DialogChapterSearchBinding((FrameLayout) rootView, searchInputLayout, searchInput);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
