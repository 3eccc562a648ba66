/*
 * Binds the sheet_comment_details layout, a LinearLayout, to nine views. They are the author name,
 * avatar and avatar_action frame, a close button, the message_blocks container, the target author
 * name, target avatar and target avatar_action frame, and the time. inflate creates the sheet and
 * calls bind. bind looks the IDs up in alphabetical order inside a labeled block and throws on the
 * first one absent.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;

/**
 * The comment details sheet: the comment's author, time and message, and the post it comments on.
 */
public final class SheetCommentDetailsBinding {
    public final TextView author;
    public final ImageView avatar;
    public final FrameLayout avatarAction;
    public final AppCompatImageButton close;
    /**
     * Only this container is bound; bind does not look up any views it holds.
     */
    public final LinearLayout messageBlocks;
    public final LinearLayout rootView;
    public final TextView targetAuthor;
    public final ImageView targetAvatar;
    public final FrameLayout targetAvatarAction;
    public final TextView time;

    /**
     * Public, so a caller can build an instance from views it found itself, without bind's
     * presence checks.
     */
    public SheetCommentDetailsBinding(LinearLayout rootView, TextView author, ImageView avatar, FrameLayout avatarAction, AppCompatImageButton close, LinearLayout messageBlocks, TextView targetAuthor, ImageView targetAvatar, FrameLayout targetAvatarAction, TextView time) {
        this.rootView = rootView;
        this.author = author;
        this.avatar = avatar;
        this.avatarAction = avatarAction;
        this.close = close;
        this.messageBlocks = messageBlocks;
        this.targetAuthor = targetAuthor;
        this.targetAvatar = targetAvatar;
        this.targetAvatarAction = targetAvatarAction;
        this.time = time;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetCommentDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies LayoutParams only. Attaching, when asked, is done by the addView
        // below, before bind runs, so a true flag needs a non-null parent.
        View root = inflater.inflate(R.layout.sheet_comment_details, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static SheetCommentDetailsBinding bind(@NonNull View rootView) {
        // Assigned before each lookup, so a break leaves the ID that was not found here for the
        // error message after the block.
        int id;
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

            id = R.id.avatar_action;
            FrameLayout avatarAction = ViewBindings.findChildViewById(rootView, id);
            if (avatarAction == null) {
                break missingId;
            }

            id = R.id.close;
            AppCompatImageButton close = ViewBindings.findChildViewById(rootView, id);
            if (close == null) {
                break missingId;
            }

            id = R.id.message_blocks;
            LinearLayout messageBlocks = ViewBindings.findChildViewById(rootView, id);
            if (messageBlocks == null) {
                break missingId;
            }

            // Example: if the author through message_blocks views are found but target_author is
            // not, id stays R.id.target_author at the break. The target avatar, target
            // avatar_action and time lookups are then skipped.
            id = R.id.target_author;
            TextView targetAuthor = ViewBindings.findChildViewById(rootView, id);
            if (targetAuthor == null) {
                break missingId;
            }

            id = R.id.target_avatar;
            ImageView targetAvatar = ViewBindings.findChildViewById(rootView, id);
            if (targetAvatar == null) {
                break missingId;
            }

            id = R.id.target_avatar_action;
            FrameLayout targetAvatarAction = ViewBindings.findChildViewById(rootView, id);
            if (targetAvatarAction == null) {
                break missingId;
            }

            id = R.id.time;
            TextView time = ViewBindings.findChildViewById(rootView, id);
            if (time == null) {
                break missingId;
            }

            // The cast requires the sheet's top view to be a LinearLayout.
            return new SheetCommentDetailsBinding((LinearLayout) rootView, author, avatar, avatarAction, close, messageBlocks, targetAuthor, targetAvatar, targetAvatarAction, time);
        }
        // getResourceName yields the package-qualified name, for example
        // com.telviza.xiaoxiaoshuo8:id/close if the close button is the first view not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
