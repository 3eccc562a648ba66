package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.telviza.xiaoxiaoshuo8.ui.forum.PostCommentLayout;

import okhttp3.Request;

/**
 * Holds one forum post row: header (author, avatar, floor, time, OP badge), subject, message and
 * quote blocks, images and attachments, action buttons, and the dividers and spacing around the
 * post.
 */
public final class ItemPostBinding {
    public final TextView attachHint;
    public final LinearLayout attachments;
    public final TextView author;
    public final ImageView avatar;
    public final AppCompatImageButton btnComment;
    public final AppCompatImageButton btnEdit;
    public final AppCompatImageButton btnQuote;
    public final Request commentSection;
    public final TextView floor;
    public final HorizontalScrollView imageScroll;
    public final LinearLayout images;
    public final LinearLayout messageBlocks;
    public final TextView opBadge;
    public final LinearLayout postActions;
    public final View postBottomDivider;
    public final TextView postSubject;
    public final View postTopDivider;
    public final Space postTopSpacing;
    public final LinearLayout quoteBlocks;
    public final TextView subject;
    public final TextView time;
    public final PostCommentLayout rootView;

    /**
     * Every argument is stored as given, with no null checks. Many parameters share a type
     * (TextView, LinearLayout, AppCompatImageButton, View), so a misordered call still compiles
     * but binds views to the wrong fields.
     */
    public ItemPostBinding(PostCommentLayout rootView, TextView attachHint, LinearLayout attachments, TextView author, ImageView avatar, AppCompatImageButton btnComment, AppCompatImageButton btnEdit, AppCompatImageButton btnQuote, Request commentSection, TextView floor, HorizontalScrollView imageScroll, LinearLayout images, LinearLayout messageBlocks, TextView opBadge, LinearLayout postActions, View postBottomDivider, TextView postSubject, View postTopDivider, Space postTopSpacing, LinearLayout quoteBlocks, TextView subject, TextView time) {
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
}
