/*
 * Binds the author about view: toolbar, app info text, footer text, the AuthorPortraitView, the
 * snow button and the snow reply text under a LinearLayout root. inflate creates the layout and
 * passes it to bind. bind looks up the six children in order and builds the binding only when all
 * exist, and otherwise throws naming the first ID it could not find. The private constructor means
 * every instance has passed those lookups.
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

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.telviza.xiaoxiaoshuo8.R;
import com.telviza.xiaoxiaoshuo8.ui.me.AuthorPortraitView;

/** Views of view_author_about, inflated into its AuthorAboutView parent. */
public final class ViewAuthorAboutBinding {
    /**
     * Private and reachable only through getRoot, while the child views are public fields.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final MaterialToolbar toolbar;
    @NonNull
    public final TextView appInfo;
    @NonNull
    public final TextView footer;
    /**
     * Holds the layout's own AuthorPortraitView type, so callers reach its methods without a cast.
     */
    @NonNull
    public final AuthorPortraitView portrait;
    @NonNull
    public final MaterialButton snowButton;
    @NonNull
    public final TextView snowReply;

    /**
     * Private, so only bind creates instances, after each of the six views has been found.
     */
    private ViewAuthorAboutBinding(@NonNull LinearLayout rootView, @NonNull MaterialToolbar toolbar,
            @NonNull TextView appInfo, @NonNull TextView footer, @NonNull AuthorPortraitView portrait,
            @NonNull MaterialButton snowButton, @NonNull TextView snowReply) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.appInfo = appInfo;
        this.footer = footer;
        this.portrait = portrait;
        this.snowButton = snowButton;
        this.snowReply = snowReply;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewAuthorAboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Parent is passed only for LayoutParams. Attaching is done by the addView below when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.view_author_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewAuthorAboutBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run toolbar, app_info, footer, portrait, snow_button, snow_reply. If both the
        // portrait and the snow reply are absent, portrait is reported.
        missingId: {
            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.app_info;
            TextView appInfo = ViewBindings.findChildViewById(rootView, id);
            if (appInfo == null) {
                break missingId;
            }
            id = R.id.footer;
            TextView footer = ViewBindings.findChildViewById(rootView, id);
            if (footer == null) {
                break missingId;
            }
            id = R.id.portrait;
            // The generic lookup casts to AuthorPortraitView. A portrait of another class throws
            // ClassCastException, not the missing-view exception.
            AuthorPortraitView portrait = ViewBindings.findChildViewById(rootView, id);
            if (portrait == null) {
                break missingId;
            }
            id = R.id.snow_button;
            MaterialButton snowButton = ViewBindings.findChildViewById(rootView, id);
            if (snowButton == null) {
                break missingId;
            }
            id = R.id.snow_reply;
            TextView snowReply = ViewBindings.findChildViewById(rootView, id);
            if (snowReply == null) {
                break missingId;
            }
            // The cast requires a LinearLayout root, or it throws ClassCastException once all
            // lookups have passed.
            return new ViewAuthorAboutBinding((LinearLayout) rootView, toolbar, appInfo, footer, portrait, snowButton, snowReply);
        }
        // id still holds the ID of the failed lookup, and getResourceName gives its readable name
        // for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
