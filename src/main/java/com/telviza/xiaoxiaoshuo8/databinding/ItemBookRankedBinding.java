/*
 * Wraps the item_book_ranked row, a LinearLayout holding author, rank and title TextViews and a
 * ShapeableImageView cover. inflate creates the row and passes it to bind. bind looks the four
 * children up in a fixed order inside a labeled block and builds the binding only when every
 * lookup succeeds.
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

import com.telviza.xiaoxiaoshuo8.R;

import com.google.android.material.imageview.ShapeableImageView;

public final class ItemBookRankedBinding {
    public final TextView author;
    public final ShapeableImageView cover;
    public final TextView rank;
    public final LinearLayout rootView;
    public final TextView title;

    public ItemBookRankedBinding(LinearLayout layout, TextView author, ShapeableImageView cover, TextView rank, TextView title) {
        this.rootView = layout;
        this.author = author;
        this.cover = cover;
        this.rank = rank;
        this.title = title;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemBookRankedBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies LayoutParams here. Attaching, when asked, is done by the
        // addView below, which needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.item_book_ranked, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ItemBookRankedBinding bind(@NonNull View rootView) {
        // id is set before each lookup, so a break out of the block still holds the ID of the
        // lookup that failed, and the message after the block can name it.
        int id;
        missingId: {
            id = R.id.author;
            TextView author = ViewBindings.findChildViewById(rootView, id);
            if (author == null) {
                break missingId;
            }

            id = R.id.cover;
            ShapeableImageView cover = ViewBindings.findChildViewById(rootView, id);
            if (cover == null) {
                // Example: if author is found but cover is not, id is R.id.cover at this break, so
                // the exception names cover and the rank and title lookups never run.
                break missingId;
            }

            id = R.id.rank;
            TextView rank = ViewBindings.findChildViewById(rootView, id);
            if (rank == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // Reached only when all four lookups succeed. The cast requires the row's top view to
            // be a LinearLayout.
            return new ItemBookRankedBinding((LinearLayout) rootView, author, cover, rank, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
