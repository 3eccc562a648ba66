/*
 * Inflates the item_header layout and wraps its root LinearLayout together with its two TextViews.
 * The only way to get an instance is inflate, which finds both views before the private
 * constructor runs. If either view is missing, inflate throws instead of returning a partial
 * binding.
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
 * A section header of the message centre: its title and a description line.
 */
public final class ItemHeaderBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView action;
    @NonNull
    public final TextView text;

    private ItemHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView action, @NonNull TextView text) {
        this.rootView = rootView;
        this.action = action;
        this.text = text;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while still attaching false lets the inflater build the root's
        // LayoutParams for that parent's type. The addView below then attaches the row only when
        // the caller asks for it.
        View root = inflater.inflate(R.layout.item_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        int id;
        // Every step sets id before its lookup, so a break leaves id holding the first ID that was
        // not found, and control skips the return and falls through to the throw.
        missingId: {
            id = R.id.action;
            TextView action = ViewBindings.findChildViewById(root, id);
            if (action == null) {
                break missingId;
            }
            id = R.id.text;
            TextView text = ViewBindings.findChildViewById(root, id);
            if (text == null) {
                break missingId;
            }
            return new ItemHeaderBinding((LinearLayout) root, action, text);
        }
        // Turns the numeric ID into its resource name, such as "com.telviza.xiaoxiaoshuo8:id/text"
        // when the text view is absent, so the exception message names the missing view.
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
