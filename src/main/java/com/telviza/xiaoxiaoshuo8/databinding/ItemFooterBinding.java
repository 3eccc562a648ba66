/*
 * Binds the collapse view and text of the item_footer layout. The constructor is private and there
 * is no bind method, so inflate is the only way to get a binding. inflate inflates the layout,
 * attaches it if asked, then finds both children by ID itself and throws, naming the first one
 * absent.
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

/**
 * A section footer of the message centre: the status / show-more text and the collapse button.
 */
public final class ItemFooterBinding {
    /**
     * Private, so callers reach the root only through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final View collapse;
    @NonNull
    public final TextView text;

    /**
     * Private, so every instance comes from inflate with both views already found.
     */
    private ItemFooterBinding(@NonNull LinearLayout rootView, @NonNull View collapse, @NonNull TextView text) {
        this.rootView = rootView;
        this.collapse = collapse;
        this.text = text;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFooterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, parent must be non-null because addView is called on it.
        View root = inflater.inflate(R.layout.item_footer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Tracks the current lookup's ID so the error path can name the view that was not found.
        int id;
        missingId: {
            id = R.id.collapse;
            View collapse = ViewBindings.findChildViewById(root, id);
            if (collapse == null) {
                break missingId;
            }
            id = R.id.text;
            TextView text = ViewBindings.findChildViewById(root, id);
            if (text == null) {
                break missingId;
            }
            // The root is cast to LinearLayout, so item_footer must have one at its top.
            return new ItemFooterBinding((LinearLayout) root, collapse, text);
        }
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
