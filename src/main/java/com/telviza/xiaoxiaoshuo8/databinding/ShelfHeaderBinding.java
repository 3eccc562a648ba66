/*
 * Binds the shelf_header layout, a LinearLayout, to its bookCount and updateAction TextViews.
 * inflate creates the header and calls bind, which requires both IDs and builds the binding only
 * when both are found.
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

public final class ShelfHeaderBinding {
    public final TextView bookCount;
    public final LinearLayout rootView;
    public final TextView updateAction;

    public ShelfHeaderBinding(LinearLayout layout, TextView bookCount, TextView updateAction) {
        this.rootView = layout;
        this.bookCount = bookCount;
        this.updateAction = updateAction;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ShelfHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against the parent gives the root matching LayoutParams without attaching it.
        // The addView below attaches it only when asked, and it needs a non-null parent.
        View root = inflater.inflate(R.layout.shelf_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ShelfHeaderBinding bind(@NonNull View rootView) {
        // Set before each lookup. Example: if book_count is found and update_action is not, id is
        // R.id.update_action when the block is left, so that is the name in the exception.
        int id;
        missingId: {
            id = R.id.book_count;
            TextView bookCount = ViewBindings.findChildViewById(rootView, id);
            if (bookCount == null) {
                break missingId;
            }

            id = R.id.update_action;
            TextView updateAction = ViewBindings.findChildViewById(rootView, id);
            if (updateAction == null) {
                break missingId;
            }

            // Reached only when both views exist. The cast requires the header's top view to be a
            // LinearLayout.
            return new ShelfHeaderBinding((LinearLayout) rootView, bookCount, updateAction);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
