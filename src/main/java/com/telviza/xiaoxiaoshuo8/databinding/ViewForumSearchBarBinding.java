/*
 * Gives typed access to the search bar's back button, keyword input and search button once its
 * layout has been inflated elsewhere, as no inflate method is offered here. bind looks the three
 * views up under the given root in a fixed order and casts that root to LinearLayout, so the root
 * passed in must be the bar itself.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import com.telviza.xiaoxiaoshuo8.R;

/**
 * The search bar included in the forum list screen: back button, keyword input and search button.
 */
public final class ViewForumSearchBarBinding {
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final MaterialButton backButton;
    @NonNull
    public final EditText input;
    @NonNull
    public final MaterialButton searchButton;

    private ViewForumSearchBarBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton backButton, @NonNull EditText input, @NonNull MaterialButton searchButton) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.input = input;
        this.searchButton = searchButton;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewForumSearchBarBinding bind(@NonNull View rootView) {
        // id always holds the ID of the lookup that ran last, so after a break it names the view
        // that was not found, for example R.id.input when the keyword field is absent.
        int id;
        missingId: {
            id = R.id.back_button;
            MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }
            id = R.id.input;
            EditText input = ViewBindings.findChildViewById(rootView, id);
            if (input == null) {
                break missingId;
            }
            id = R.id.search_button;
            MaterialButton searchButton = ViewBindings.findChildViewById(rootView, id);
            if (searchButton == null) {
                break missingId;
            }
            return new ViewForumSearchBarBinding((LinearLayout) rootView, backButton, input, searchButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
