/*
 * Binds one bookshelf row: cover, title, badge view, progress text and latest-chapter text under a
 * LinearLayout root. inflate creates the row and bind resolves the five views by ID, throwing on
 * the first one it cannot find. The public constructor and fields let callers build or read the
 * binding without going through bind.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;

/**
 * Holds one shelf book row: cover, title, update badge, reading progress and latest chapter.
 */
public final class ItemShelfBookBinding {
    @NonNull
    public final LinearLayout rootView;
    /**
     * Typed as plain View, so only View methods such as visibility are available here without a
     * cast.
     */
    @NonNull
    public final View badge;
    @NonNull
    public final ImageView cover;
    @NonNull
    public final TextView latest;
    @NonNull
    public final TextView progressText;
    @NonNull
    public final TextView title;

    /**
     * The parameter order (cover, title, badge, progressText, latest) differs from the field
     * declaration order. Callers must follow this signature, not the field list.
     */
    public ItemShelfBookBinding(@NonNull LinearLayout rootView, @NonNull ImageView cover, @NonNull TextView title, @NonNull View badge, @NonNull TextView progressText, @NonNull TextView latest) {
        this.rootView = rootView;
        this.cover = cover;
        this.title = title;
        this.badge = badge;
        this.progressText = progressText;
        this.latest = latest;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemShelfBookBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Parent only shapes the root's LayoutParams here. Attaching happens through addView when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.item_shelf_book, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ItemShelfBookBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The lookup order matches the constructor's parameter order, and it also decides
            // which ID is reported when several are missing.
            id = R.id.cover;
            ImageView cover = ViewBindings.findChildViewById(rootView, id);
            if (cover == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.badge;
            // Any View type satisfies this lookup, so the badge passes the check whatever widget
            // class it is in the layout.
            View badge = ViewBindings.findChildViewById(rootView, id);
            if (badge == null) {
                break missingId;
            }

            id = R.id.progress_text;
            TextView progressText = ViewBindings.findChildViewById(rootView, id);
            if (progressText == null) {
                break missingId;
            }

            id = R.id.latest;
            TextView latest = ViewBindings.findChildViewById(rootView, id);
            if (latest == null) {
                break missingId;
            }

            // Throws ClassCastException if the row's root element is not a LinearLayout.
            return new ItemShelfBookBinding((LinearLayout) rootView, cover, title, badge, progressText, latest);
        }
        // Only a break reaches this line, and id is the first of cover, title, badge,
        // progress_text and latest that was absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
