/*
 * Binds one offline book row by inflating item_offline_book and finding its title, status, error
 * text and delete button. inflate passes the new root to bind, and bind checks each view in turn
 * before building the binding. Both the constructor and the fields are public, so callers may also
 * build or read it without a lookup.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import com.telviza.xiaoxiaoshuo8.R;

/**
 * Holds one offline book row: title, status with size, failure reason and delete button.
 */
public final class ItemOfflineBookBinding {
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final TextView bookTitle;
    @NonNull
    public final TextView bookStatus;
    @NonNull
    public final TextView bookError;
    @NonNull
    public final MaterialButton btnDelete;

    /**
     * A caller who builds the binding this way skips bind's lookups, so nothing checks that the
     * views belong to rootView.
     */
    public ItemOfflineBookBinding(@NonNull LinearLayout rootView, @NonNull TextView bookTitle, @NonNull TextView bookStatus, @NonNull TextView bookError, @NonNull MaterialButton btnDelete) {
        this.rootView = rootView;
        this.bookTitle = bookTitle;
        this.bookStatus = bookStatus;
        this.bookError = bookError;
        this.btnDelete = btnDelete;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the inflater has no parent type to turn the root's layout_ attributes into
     * LayoutParams. The container that later adds the row decides its size.
     */
    @NonNull
    public static ItemOfflineBookBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemOfflineBookBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach even when a parent is given. The root is attached
        // only through the explicit addView, and parent is used here only to resolve the root's
        // layout parameters.
        View root = inflater.inflate(R.layout.item_offline_book, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ItemOfflineBookBinding bind(@NonNull View rootView) {
        int id;
        // Views are checked in the order title, status, error, delete. When several are missing,
        // only the first in that order is reported.
        missingId: {
            id = R.id.book_title;
            TextView bookTitle = ViewBindings.findChildViewById(rootView, id);
            if (bookTitle == null) {
                break missingId;
            }

            id = R.id.book_status;
            TextView bookStatus = ViewBindings.findChildViewById(rootView, id);
            if (bookStatus == null) {
                break missingId;
            }

            id = R.id.book_error;
            TextView bookError = ViewBindings.findChildViewById(rootView, id);
            if (bookError == null) {
                break missingId;
            }

            id = R.id.btn_delete;
            MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnDelete == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the layout's root is not a LinearLayout. That
            // is a different failure from the missing-view exception below.
            return new ItemOfflineBookBinding((LinearLayout) rootView, bookTitle, bookStatus, bookError, btnDelete);
        }
        // id still holds the ID that failed its lookup. For a missing delete button the message
        // names btn_delete.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
