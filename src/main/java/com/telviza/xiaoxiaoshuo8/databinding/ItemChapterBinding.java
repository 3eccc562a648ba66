/*
 * Wraps one item_chapter row's title, badge and cached image. Both inflate overloads end in bind,
 * which looks up those three children by ID in that order and returns a binding with the root cast
 * to LinearLayout. The first ID with no matching view stops bind with an exception carrying its
 * resource name.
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
 * Holds one chapter row: title, reading badge and cached mark.
 */
public final class ItemChapterBinding {
    /**
     * The layout's top element must be a LinearLayout, since bind casts to that type.
     */
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final TextView chapterTitle;
    @NonNull
    public final TextView badge;
    /**
     * Typed as ImageView, so the cached element must be one; a different type throws
     * ClassCastException where bind assigns it.
     */
    @NonNull
    public final ImageView cached;

    public ItemChapterBinding(@NonNull LinearLayout rootView, @NonNull TextView chapterTitle, @NonNull TextView badge, @NonNull ImageView cached) {
        this.rootView = rootView;
        this.chapterTitle = chapterTitle;
        this.badge = badge;
        this.cached = cached;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Calls the three-argument form with no parent and false, so the root is neither attached nor
     * given layout params from a parent.
     */
    @NonNull
    public static ItemChapterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemChapterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only shapes layout params here; if attachToParent is true, addView is called on
        // it, so it must not be null.
        View root = inflater.inflate(R.layout.item_chapter, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ItemChapterBinding bind(@NonNull View rootView) {
        // Set before each of the three lookups so that a failure leaves the absent view's ID here.
        int id;
        missingId: {
            id = R.id.chapter_title;
            TextView chapterTitle = ViewBindings.findChildViewById(rootView, id);
            if (chapterTitle == null) {
                break missingId;
            }

            id = R.id.badge;
            TextView badge = ViewBindings.findChildViewById(rootView, id);
            if (badge == null) {
                break missingId;
            }

            id = R.id.cached;
            ImageView cached = ViewBindings.findChildViewById(rootView, id);
            if (cached == null) {
                break missingId;
            }

            // chapter_title, badge and cached were all found; their order matches the constructor.
            return new ItemChapterBinding((LinearLayout) rootView, chapterTitle, badge, cached);
        }
        // The message names the entry, for example the badge ID when only that view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
