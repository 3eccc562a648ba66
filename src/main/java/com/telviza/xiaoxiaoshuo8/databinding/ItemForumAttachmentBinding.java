/*
 * inflate creates one attachment row from item_forum_attachment and passes it to bind. bind finds
 * five children by ID, in order the type badge, name, size, icon and progress view, and builds the
 * binding with the root cast to LinearLayout. The constructor is private, so every binding comes
 * through bind and its checks. The first absent ID makes bind throw with its resource name.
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
import com.telviza.xiaoxiaoshuo8.ui.forum.AttachmentProgressView;

/**
 * One attachment row of a post: file-type badge, name, size, and the download icon that a
 * progress ring replaces while the file downloads.
 */
public final class ItemForumAttachmentBinding {
    /**
     * bind casts the root to LinearLayout, so item_forum_attachment must have one as its top
     * element.
     */
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final TextView ext;

    @NonNull
    public final TextView name;

    @NonNull
    public final TextView size;

    @NonNull
    public final ImageView icon;

    /**
     * Declared as AttachmentProgressView, so the progress element must be that class or a
     * subclass, or the assignment in bind throws ClassCastException.
     */
    @NonNull
    public final AttachmentProgressView progress;

    /**
     * Private, so a binding exists only once bind has found all five views.
     */
    private ItemForumAttachmentBinding(@NonNull LinearLayout rootView, @NonNull TextView ext, @NonNull TextView name,
            @NonNull TextView size, @NonNull ImageView icon, @NonNull AttachmentProgressView progress) {
        this.rootView = rootView;
        this.ext = ext;
        this.name = name;
        this.size = size;
        this.icon = icon;
        this.progress = progress;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemForumAttachmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater uses parent only for layout params here. Attaching calls addView on parent,
        // so attachToParent true requires a non-null parent.
        View root = inflater.inflate(R.layout.item_forum_attachment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ItemForumAttachmentBinding bind(@NonNull View rootView) {
        // Set before every lookup; on a failure, this ID is the one named in the exception.
        int id;
        missingId: {
            id = R.id.ext;
            TextView ext = ViewBindings.findChildViewById(rootView, id);
            if (ext == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = R.id.size;
            TextView size = ViewBindings.findChildViewById(rootView, id);
            if (size == null) {
                break missingId;
            }

            id = R.id.icon;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.progress;
            AttachmentProgressView progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            // All five views are present; arguments follow the constructor's order, with ext
            // first.
            return new ItemForumAttachmentBinding((LinearLayout) rootView, ext, name, size, icon, progress);
        }
        // getResourceName gives the entry name, for example the progress view's ID if that lookup
        // alone fails.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
