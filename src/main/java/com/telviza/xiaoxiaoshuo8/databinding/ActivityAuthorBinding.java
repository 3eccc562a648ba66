/*
 * Binds the author page, whose layout root is itself an AuthorAboutView, so binding needs no child
 * lookups and the root is the only view held.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telviza.xiaoxiaoshuo8.R;
import com.telviza.xiaoxiaoshuo8.ui.me.AuthorAboutView;

/** The author page: activity_author is a single AuthorAboutView. */
public final class ActivityAuthorBinding {
    @NonNull
    private final AuthorAboutView rootView;

    private ActivityAuthorBinding(@NonNull AuthorAboutView rootView) {
        this.rootView = rootView;
    }

    @NonNull
    public AuthorAboutView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAuthorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAuthorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater does not attach, but parent still supplies layout params; the view is added
        // to parent below only when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_author, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAuthorBinding bind(@NonNull View rootView) {
        // The cast is the only check made; a root of another type fails with ClassCastException.
        return new ActivityAuthorBinding((AuthorAboutView) rootView);
    }
}
