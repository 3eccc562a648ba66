/*
 * Binds one post row of the item_post layout, whose root is a PostCommentLayout. The fields cover
 * the author and avatar, floor and time, the subject texts, the message and quote block
 * containers, the image strip, attachments, action buttons, dividers and a nested comment section.
 * inflate itself performs all 21 lookups inline in a labeled block, wraps the comment_section view
 * in its own ViewPostCommentSectionBinding, and passes everything to the constructor in
 * alphabetical order of ID.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;

import com.telviza.xiaoxiaoshuo8.ui.forum.PostCommentLayout;


public final class ItemPostBinding {
    public final TextView attachHint;
    public final LinearLayout attachments;
    public final TextView author;
    public final ImageView avatar;
    public final AppCompatImageButton btnComment;
    public final AppCompatImageButton btnEdit;
    public final AppCompatImageButton btnQuote;
    /**
     * Holds a nested binding object, not a View, so the section's views are reached through that
     * object.
     */
    public final ViewPostCommentSectionBinding commentSection;
    public final TextView floor;
    public final HorizontalScrollView imageScroll;
    public final LinearLayout images;
    public final LinearLayout messageBlocks;
    public final TextView opBadge;
    public final LinearLayout postActions;
    /**
     * The dividers are typed as plain View, so any view class with these IDs is accepted without a
     * type mismatch.
     */
    public final View postBottomDivider;
    public final TextView postSubject;
    public final View postTopDivider;
    public final Space postTopSpacing;
    public final LinearLayout quoteBlocks;
    public final TextView subject;
    public final TextView time;
    /**
     * Typed as the custom PostCommentLayout, so the cast in inflate requires item_post's top view
     * to be that class.
     */
    public final PostCommentLayout rootView;

    public ItemPostBinding(PostCommentLayout rootView, TextView attachHint, LinearLayout attachments, TextView author, ImageView avatar, AppCompatImageButton btnComment, AppCompatImageButton btnEdit, AppCompatImageButton btnQuote, ViewPostCommentSectionBinding commentSection, TextView floor, HorizontalScrollView imageScroll, LinearLayout images, LinearLayout messageBlocks, TextView opBadge, LinearLayout postActions, View postBottomDivider, TextView postSubject, View postTopDivider, Space postTopSpacing, LinearLayout quoteBlocks, TextView subject, TextView time) {
        this.rootView = rootView;
        this.attachHint = attachHint;
        this.attachments = attachments;
        this.author = author;
        this.avatar = avatar;
        this.btnComment = btnComment;
        this.btnEdit = btnEdit;
        this.btnQuote = btnQuote;
        this.commentSection = commentSection;
        this.floor = floor;
        this.imageScroll = imageScroll;
        this.images = images;
        this.messageBlocks = messageBlocks;
        this.opBadge = opBadge;
        this.postActions = postActions;
        this.postBottomDivider = postBottomDivider;
        this.postSubject = postSubject;
        this.postTopDivider = postTopDivider;
        this.postTopSpacing = postTopSpacing;
        this.quoteBlocks = quoteBlocks;
        this.subject = subject;
        this.time = time;
    }
    @NonNull
    public PostCommentLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPostBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent gives the root the parent's LayoutParams without attaching it.
        // Attaching, when asked, is the addView below, which needs parent to be non-null.
        View root = inflater.inflate(R.layout.item_post, parent, false);
        // Attaching happens before any lookup. If a required view is not found, the exception is
        // thrown with the row already added to parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // Set before each lookup, so after any break it holds the ID that was not found, which the
        // lines after the block turn into the exception message.
        int id;
        missingId: {
            id = R.id.attach_hint;
            TextView attachHint = ViewBindings.findChildViewById(root, id);
            if (attachHint == null) {
                break missingId;
            }
            id = R.id.attachments;
            LinearLayout attachments = ViewBindings.findChildViewById(root, id);
            if (attachments == null) {
                break missingId;
            }
            id = R.id.author;
            TextView author = ViewBindings.findChildViewById(root, id);
            if (author == null) {
                break missingId;
            }
            id = R.id.avatar;
            ImageView avatar = ViewBindings.findChildViewById(root, id);
            if (avatar == null) {
                break missingId;
            }
            id = R.id.btn_comment;
            AppCompatImageButton btnComment = ViewBindings.findChildViewById(root, id);
            if (btnComment == null) {
                break missingId;
            }
            id = R.id.btn_edit;
            AppCompatImageButton btnEdit = ViewBindings.findChildViewById(root, id);
            if (btnEdit == null) {
                break missingId;
            }
            id = R.id.btn_quote;
            AppCompatImageButton btnQuote = ViewBindings.findChildViewById(root, id);
            if (btnQuote == null) {
                break missingId;
            }
            id = R.id.comment_section;
            // Only the section's top view is checked here. The view found is then handed to
            // ViewPostCommentSectionBinding.bind, and the binding it returns, not the view, is
            // what gets stored.
            View commentSectionView = ViewBindings.findChildViewById(root, id);
            if (commentSectionView == null) {
                break missingId;
            }
            // This call runs before floor and the later IDs are looked up, so any exception it
            // raises comes before those lookups happen.
            ViewPostCommentSectionBinding commentSection = ViewPostCommentSectionBinding.bind(commentSectionView);
            id = R.id.floor;
            TextView floor = ViewBindings.findChildViewById(root, id);
            if (floor == null) {
                break missingId;
            }
            id = R.id.image_scroll;
            HorizontalScrollView imageScroll = ViewBindings.findChildViewById(root, id);
            if (imageScroll == null) {
                break missingId;
            }
            id = R.id.images;
            LinearLayout images = ViewBindings.findChildViewById(root, id);
            if (images == null) {
                break missingId;
            }
            id = R.id.message_blocks;
            LinearLayout messageBlocks = ViewBindings.findChildViewById(root, id);
            if (messageBlocks == null) {
                break missingId;
            }
            id = R.id.op_badge;
            TextView opBadge = ViewBindings.findChildViewById(root, id);
            if (opBadge == null) {
                break missingId;
            }
            id = R.id.post_actions;
            LinearLayout postActions = ViewBindings.findChildViewById(root, id);
            if (postActions == null) {
                break missingId;
            }
            id = R.id.post_bottom_divider;
            View postBottomDivider = ViewBindings.findChildViewById(root, id);
            if (postBottomDivider == null) {
                break missingId;
            }
            id = R.id.post_subject;
            TextView postSubject = ViewBindings.findChildViewById(root, id);
            if (postSubject == null) {
                break missingId;
            }
            id = R.id.post_top_divider;
            View postTopDivider = ViewBindings.findChildViewById(root, id);
            if (postTopDivider == null) {
                break missingId;
            }
            id = R.id.post_top_spacing;
            Space postTopSpacing = ViewBindings.findChildViewById(root, id);
            if (postTopSpacing == null) {
                break missingId;
            }
            id = R.id.quote_blocks;
            LinearLayout quoteBlocks = ViewBindings.findChildViewById(root, id);
            if (quoteBlocks == null) {
                break missingId;
            }
            id = R.id.subject;
            TextView subject = ViewBindings.findChildViewById(root, id);
            if (subject == null) {
                break missingId;
            }
            id = R.id.time;
            TextView time = ViewBindings.findChildViewById(root, id);
            if (time == null) {
                break missingId;
            }
            // Reached only after all 21 lookups succeed. Arguments follow the constructor order,
            // which is alphabetical by ID: for example, attach_hint comes before attachments, and
            // image_scroll comes before images.
            return new ItemPostBinding((PostCommentLayout) root, attachHint, attachments, author, avatar, btnComment, btnEdit, btnQuote, commentSection, floor, imageScroll, images, messageBlocks, opBadge, postActions, postBottomDivider, postSubject, postTopDivider, postTopSpacing, quoteBlocks, subject, time);
        }
        // Example: if every view up to avatar exists but btn_comment does not, id is
        // R.id.btn_comment at the break, and the message ends in id/btn_comment.
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
