/*
 * Binds the item_thread row, a LinearLayout, to its content, divider, meta, recent replies,
 * sticky, sticky indicator, subject and summary views. inflate creates the row and calls bind.
 * bind checks the eight IDs in alphabetical order and throws on the first one absent. Because the
 * constructor is private, these two static methods are the only way to get an instance.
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
 * One thread row of a board's thread list: subject, meta, summary, the last recent reply and the
 * sticky badge and indicator.
 */
public final class ItemThreadBinding {
    /**
     * The row's top view, returned by getRoot. Here the field is named root, not rootView.
     */
    @NonNull
    public final LinearLayout root;
    /**
     * content, divider, sticky and stickyIndicator are typed as plain View, so bind accepts any
     * view class for them. Only meta, recentReplies, subject and summary must be TextViews.
     */
    @NonNull
    public final View content;
    @NonNull
    public final View divider;
    @NonNull
    public final TextView meta;
    @NonNull
    public final TextView recentReplies;
    @NonNull
    public final View sticky;
    @NonNull
    public final View stickyIndicator;
    @NonNull
    public final TextView subject;
    @NonNull
    public final TextView summary;

    /**
     * Private, so every instance comes from bind, and every field is non-null because bind checked
     * it first.
     */
    private ItemThreadBinding(@NonNull LinearLayout root, @NonNull View content, @NonNull View divider, @NonNull TextView meta, @NonNull TextView recentReplies, @NonNull View sticky, @NonNull View stickyIndicator, @NonNull TextView subject, @NonNull TextView summary) {
        this.root = root;
        this.content = content;
        this.divider = divider;
        this.meta = meta;
        this.recentReplies = recentReplies;
        this.sticky = sticky;
        this.stickyIndicator = stickyIndicator;
        this.subject = subject;
        this.summary = summary;
    }

    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static ItemThreadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies LayoutParams. When attachToParent is true, the row is added
        // before bind, so it stays attached even if bind throws, and a null parent then fails at
        // addView.
        View root = inflater.inflate(R.layout.item_thread, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ItemThreadBinding bind(@NonNull View rootView) {
        // Updated before each lookup, so the error path below can name whichever ID broke out of
        // the block.
        int id;
        missingId: {
            id = R.id.content;
            View content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }
            id = R.id.divider;
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }
            id = R.id.meta;
            TextView meta = ViewBindings.findChildViewById(rootView, id);
            if (meta == null) {
                break missingId;
            }
            id = R.id.recent_replies;
            TextView recentReplies = ViewBindings.findChildViewById(rootView, id);
            if (recentReplies == null) {
                break missingId;
            }
            id = R.id.sticky;
            // Example: if content through recent_replies are found but sticky is not, the break
            // leaves id as R.id.sticky. The sticky_indicator, subject and summary lookups are then
            // never made.
            View sticky = ViewBindings.findChildViewById(rootView, id);
            if (sticky == null) {
                break missingId;
            }
            id = R.id.sticky_indicator;
            View stickyIndicator = ViewBindings.findChildViewById(rootView, id);
            if (stickyIndicator == null) {
                break missingId;
            }
            id = R.id.subject;
            TextView subject = ViewBindings.findChildViewById(rootView, id);
            if (subject == null) {
                break missingId;
            }
            id = R.id.summary;
            TextView summary = ViewBindings.findChildViewById(rootView, id);
            if (summary == null) {
                break missingId;
            }
            // The cast requires item_thread's top view to be a LinearLayout; otherwise a
            // ClassCastException is thrown after all eight views were found.
            return new ItemThreadBinding((LinearLayout) rootView, content, divider, meta, recentReplies, sticky, stickyIndicator, subject, summary);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
