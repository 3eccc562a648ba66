/*
 * Wraps one item_book_recommendation row. inflate creates the tree, and bind finds its cover,
 * title, author and intro by ID in that order. bind then builds the binding with the root cast to
 * LinearLayout, so callers set row content through final fields. A lookup that finds nothing makes
 * bind throw with that view's resource name instead of returning.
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
 * Holds one compact recommendation row: cover, title, author and a one-line intro.
 */
public final class ItemBookRecommendationBinding {
    /**
     * The layout's top element must be a LinearLayout, because bind casts the given view to that
     * type.
     */
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final TextView author;
    @NonNull
    public final ImageView cover;
    @NonNull
    public final TextView intro;
    @NonNull
    public final TextView title;

    public ItemBookRecommendationBinding(@NonNull LinearLayout rootView, @NonNull ImageView cover, @NonNull TextView title, @NonNull TextView author, @NonNull TextView intro) {
        this.rootView = rootView;
        this.cover = cover;
        this.title = title;
        this.author = author;
        this.intro = intro;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemBookRecommendationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching gives the root matching layout params. The
        // attach branch calls addView on parent, so true requires a non-null parent.
        View root = inflater.inflate(R.layout.item_book_recommendation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ItemBookRecommendationBinding bind(@NonNull View rootView) {
        // Assigned before every lookup; when one returns null, the value left here is the ID the
        // error reports.
        int id;
        missingId: {
            id = R.id.cover;
            ImageView cover = ViewBindings.findChildViewById(rootView, id);
            if (cover == null) {
                // break skips the rest of the lookups and the return, landing on the error path.
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.author;
            TextView author = ViewBindings.findChildViewById(rootView, id);
            if (author == null) {
                break missingId;
            }

            id = R.id.intro;
            TextView intro = ViewBindings.findChildViewById(rootView, id);
            if (intro == null) {
                break missingId;
            }

            // All four lookups returned a view, so every argument is non-null.
            return new ItemBookRecommendationBinding((LinearLayout) rootView, cover, title, author, intro);
        }
        // The thrown NullPointerException names the entry, for example the intro view's ID if that
        // one alone is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
