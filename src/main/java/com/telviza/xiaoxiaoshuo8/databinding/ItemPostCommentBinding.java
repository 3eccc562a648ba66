/*
 * Binds one comment row, holding its author, avatar, message and time views under a LinearLayout
 * root. inflate creates the row and hands it to bind. bind searches the root for each required ID
 * and builds the binding only when all four are present, and otherwise throws naming the first one
 * that is missing.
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
 * One comment (点评) row in a post's comment section.
 */
public final class ItemPostCommentBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView author;
    @NonNull
    public final ImageView avatar;
    @NonNull
    public final TextView message;
    @NonNull
    public final TextView time;

    /**
     * Private, so the only instances are ones bind has fully resolved, with all four views found
     * under rootView.
     */
    private ItemPostCommentBinding(@NonNull LinearLayout rootView, @NonNull TextView author, @NonNull ImageView avatar, @NonNull TextView message, @NonNull TextView time) {
        this.rootView = rootView;
        this.author = author;
        this.avatar = avatar;
        this.message = message;
        this.time = time;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPostCommentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is kept false here so the row is added to parent only by the explicit addView.
        // Parent still supplies the root's LayoutParams type.
        View root = inflater.inflate(R.layout.item_post_comment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPostCommentBinding bind(@NonNull View rootView) {
        int id;
        // ViewBindings.findChildViewById searches the root's descendants and not the root itself.
        // A view is found only if it sits inside the row.
        missingId: {
            id = R.id.author;
            TextView author = ViewBindings.findChildViewById(rootView, id);
            if (author == null) {
                break missingId;
            }
            id = R.id.avatar;
            ImageView avatar = ViewBindings.findChildViewById(rootView, id);
            if (avatar == null) {
                break missingId;
            }
            id = R.id.message;
            TextView message = ViewBindings.findChildViewById(rootView, id);
            if (message == null) {
                break missingId;
            }
            id = R.id.time;
            TextView time = ViewBindings.findChildViewById(rootView, id);
            if (time == null) {
                break missingId;
            }
            // The root must be a LinearLayout, or the cast fails with ClassCastException before
            // any binding is returned.
            return new ItemPostCommentBinding((LinearLayout) rootView, author, avatar, message, time);
        }
        // Reached only by a break, with id set to the first lookup that returned null, which is
        // author if nothing was found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
