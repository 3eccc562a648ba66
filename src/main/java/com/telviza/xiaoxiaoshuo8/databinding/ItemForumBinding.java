/*
 * Gives typed access to one item_forum row, whose top element is a card rather than a
 * LinearLayout. inflate builds the tree and passes its root to bind. bind finds the divider, icon,
 * meta and name views by ID in that order and builds the binding with the root cast to
 * MaterialCardView. An absent ID makes bind throw, naming it, instead of returning a binding.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import com.telviza.xiaoxiaoshuo8.R;

/**
 * Holds one board row of the forum index: its card, icon, name, thread count and divider.
 */
public final class ItemForumBinding {
    /**
     * bind casts the given root to MaterialCardView, so item_forum must have a card as its top
     * element, or bind throws ClassCastException after the lookups.
     */
    @NonNull
    public final MaterialCardView rootView;
    @NonNull
    public final View divider;
    @NonNull
    public final ImageView icon;
    @NonNull
    public final TextView meta;
    @NonNull
    public final TextView name;

    public ItemForumBinding(@NonNull MaterialCardView rootView, @NonNull View divider, @NonNull ImageView icon, @NonNull TextView meta, @NonNull TextView name) {
        this.rootView = rootView;
        this.divider = divider;
        this.icon = icon;
        this.meta = meta;
        this.name = name;
    }

    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemForumBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while not attaching gives the card layout params that fit it; the attach
        // branch calls addView on parent, so parent must be non-null then.
        View root = inflater.inflate(R.layout.item_forum, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ItemForumBinding bind(@NonNull View rootView) {
        // Holds the ID of the current lookup so a failed one is reported by name.
        int id;
        missingId: {
            id = R.id.divider;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = R.id.icon;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.meta;
            TextView meta = ViewBindings.findChildViewById(rootView, id);
            if (meta == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            // Reached only when divider, icon, meta and name were all found.
            return new ItemForumBinding((MaterialCardView) rootView, divider, icon, meta, name);
        }
        // Converts the failing int ID into its resource name for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
