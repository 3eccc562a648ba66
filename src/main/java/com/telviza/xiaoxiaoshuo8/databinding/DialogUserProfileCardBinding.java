/*
 * Holds a LinearLayout root and sixteen views of the user profile card layout in final fields. The
 * class neither inflates a layout nor looks views up. Whoever constructs it must find each view
 * and pass it in, and its only behaviour beyond storage is returning the root.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * The user profile card dialog (dialog_user_profile_card); the thread screen looks the views up.
 */
public final class DialogUserProfileCardBinding {
    /**
     * Private, so the root is reachable only through getRoot, while the other views are public
     * fields.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final ImageView profileAvatar;
    @NonNull
    public final LinearProgressIndicator profileCreditsBar;
    @NonNull
    public final LinearLayout profileCreditsBlock;
    @NonNull
    public final LinearLayout profileCreditsCol;
    @NonNull
    public final TextView profileCreditsNote;
    @NonNull
    public final TextView profileCreditsValue;
    @NonNull
    public final TextView profileGroup;
    @NonNull
    public final TextView profileLevel;
    @NonNull
    public final MaterialButton profilePm;
    @NonNull
    public final LinearLayout profilePostsCol;
    @NonNull
    public final TextView profilePostsValue;
    @NonNull
    public final LinearLayout profileStats;
    @NonNull
    public final LinearLayout profileThreadsCol;
    @NonNull
    public final TextView profileThreadsValue;
    @NonNull
    public final LinearLayout profileTitleRow;
    @NonNull
    public final TextView profileUsername;

    public DialogUserProfileCardBinding(@NonNull LinearLayout rootView, @NonNull ImageView profileAvatar, @NonNull LinearProgressIndicator profileCreditsBar, @NonNull LinearLayout profileCreditsBlock, @NonNull LinearLayout profileCreditsCol, @NonNull TextView profileCreditsNote, @NonNull TextView profileCreditsValue, @NonNull TextView profileGroup, @NonNull TextView profileLevel, @NonNull MaterialButton profilePm, @NonNull LinearLayout profilePostsCol, @NonNull TextView profilePostsValue, @NonNull LinearLayout profileStats, @NonNull LinearLayout profileThreadsCol, @NonNull TextView profileThreadsValue, @NonNull LinearLayout profileTitleRow, @NonNull TextView profileUsername) {
        this.rootView = rootView;
        this.profileAvatar = profileAvatar;
        this.profileCreditsBar = profileCreditsBar;
        this.profileCreditsBlock = profileCreditsBlock;
        this.profileCreditsCol = profileCreditsCol;
        this.profileCreditsNote = profileCreditsNote;
        this.profileCreditsValue = profileCreditsValue;
        this.profileGroup = profileGroup;
        this.profileLevel = profileLevel;
        this.profilePm = profilePm;
        this.profilePostsCol = profilePostsCol;
        this.profilePostsValue = profilePostsValue;
        this.profileStats = profileStats;
        this.profileThreadsCol = profileThreadsCol;
        this.profileThreadsValue = profileThreadsValue;
        this.profileTitleRow = profileTitleRow;
        this.profileUsername = profileUsername;
    }

    @NonNull
    public LinearLayout getRoot() {
        // Returns the root passed to the constructor.
        return rootView;
    }
}
