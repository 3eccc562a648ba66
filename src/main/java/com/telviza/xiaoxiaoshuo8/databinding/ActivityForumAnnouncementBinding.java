/*
 * Holds the announcement screen's views under a LinearLayout root. inflate always inflates without
 * a parent and hands the root to bind. bind checks six views in turn and throws, naming the first
 * one that is missing, before any binding is built.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import com.telviza.xiaoxiaoshuo8.R;
import com.telviza.xiaoxiaoshuo8.ui.base.StateView;

/**
 * Holds the announcement screen's views: toolbar, the scrolling title, meta line and body, and the
 * state view over them.
 */
public final class ActivityForumAnnouncementBinding {
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final TextView body;
    @NonNull
    public final NestedScrollView content;
    @NonNull
    public final TextView meta;
    @NonNull
    public final StateView state;
    @NonNull
    public final TextView title;
    @NonNull
    public final MaterialToolbar toolbar;

    /**
     * The argument order follows the lookup order in bind, not the order in which the fields are
     * declared.
     */
    public ActivityForumAnnouncementBinding(@NonNull LinearLayout rootView, @NonNull MaterialToolbar toolbar, @NonNull NestedScrollView content, @NonNull TextView title, @NonNull TextView meta, @NonNull TextView body, @NonNull StateView state) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.content = content;
        this.title = title;
        this.meta = meta;
        this.body = body;
        this.state = state;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityForumAnnouncementBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's own layout_ attributes are not turned into layout params.
        return bind(inflater.inflate(R.layout.activity_forum_announcement, null, false));
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ActivityForumAnnouncementBinding bind(@NonNull View rootView) {
        int id;
        // In this labelled block, each failed lookup breaks out with id still set to the view that
        // failed, so the code after the block can report it.
        missingId: {
            // The order toolbar, content, title, meta, body, state decides which view is named
            // when more than one is missing.
            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.content;
            NestedScrollView content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.meta;
            TextView meta = ViewBindings.findChildViewById(rootView, id);
            if (meta == null) {
                break missingId;
            }

            id = R.id.body;
            TextView body = ViewBindings.findChildViewById(rootView, id);
            if (body == null) {
                break missingId;
            }

            id = R.id.state;
            StateView state = ViewBindings.findChildViewById(rootView, id);
            if (state == null) {
                break missingId;
            }

            // This is reached only when every lookup returned a view; the cast requires the root
            // to be a LinearLayout.
            return new ActivityForumAnnouncementBinding((LinearLayout) rootView, toolbar, content, title, meta, body, state);
        }
        // The numeric id is turned into its package:type/name text, so the message names the view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
