/*
 * Binds the fragment_me layout, whose root is a FrameLayout, into public fields for its header,
 * account, credits, stat counter and row views. inflate creates the layout and hands it to bind.
 * bind looks 28 required IDs up into an array and throws on the first one absent, then casts each
 * array slot to its view type and calls the constructor. The logout button is the one view found
 * elsewhere: the constructor looks it up itself on the root.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import com.telviza.xiaoxiaoshuo8.R;

public final class FragmentMeBinding {
    public final FrameLayout rootView;
    public final LinearLayout accountRow;
    public final ImageView avatar;
    public final MaterialButton btnAccount;
    /**
     * Not a constructor argument; the constructor fills it from the root itself.
     */
    public final MaterialButton btnLogout;
    public final TextView credits;
    public final FrameLayout headerArtFrame;
    public final ImageView headerBg;
    public final AppCompatImageView headerSettings;
    public final TextView headerTitle;
    public final TextView noticeBadge;
    public final LinearProgressIndicator profileCreditsBar;
    public final LinearLayout profileCreditsBlock;
    public final TextView profileCreditsNote;
    public final TextView profileGroup;
    public final TextView profileLevel;
    public final LinearLayout profileTitleRow;
    public final LinearLayout rowDownloadHistory;
    public final LinearLayout rowNotice;
    public final LinearLayout rowReadingHistory;
    public final LinearLayout statFavorites;
    public final TextView statFavoritesCount;
    public final LinearLayout statReplies;
    public final TextView statRepliesCount;
    public final LinearLayout statThreads;
    public final TextView statThreadsCount;
    public final LinearLayout statsSection;
    public final TextView toolsHeading;
    public final TextView username;

    public FragmentMeBinding(FrameLayout layout, LinearLayout accountRow, ImageView avatar, MaterialButton btnAccount, TextView credits, FrameLayout headerArtFrame, ImageView headerBg, AppCompatImageView headerSettings, TextView headerTitle, ScrollView scroll, TextView noticeBadge, LinearProgressIndicator profileCreditsBar, LinearLayout profileCreditsBlock, TextView profileCreditsNote, TextView profileGroup, TextView profileLevel, LinearLayout profileTitleRow, LinearLayout rowDownloadHistory, LinearLayout rowNotice, LinearLayout rowReadingHistory, LinearLayout statFavorites, TextView statFavoritesCount, LinearLayout statReplies, TextView statRepliesCount, LinearLayout statThreads, TextView statThreadsCount, LinearLayout statsSection, TextView toolsHeading, TextView username) {
        this.rootView = layout;
        this.accountRow = accountRow;
        this.avatar = avatar;
        this.btnAccount = btnAccount;
        // Found with a plain findViewById on the root and not through bind's required-ID list. If
        // the layout has no btn_logout view, this field is left null and no exception is thrown.
        this.btnLogout = layout.findViewById(R.id.btn_logout);
        this.credits = credits;
        this.headerArtFrame = headerArtFrame;
        this.headerBg = headerBg;
        this.headerSettings = headerSettings;
        this.headerTitle = headerTitle;
        this.noticeBadge = noticeBadge;
        this.profileCreditsBar = profileCreditsBar;
        this.profileCreditsBlock = profileCreditsBlock;
        this.profileCreditsNote = profileCreditsNote;
        this.profileGroup = profileGroup;
        this.profileLevel = profileLevel;
        this.profileTitleRow = profileTitleRow;
        this.rowDownloadHistory = rowDownloadHistory;
        this.rowNotice = rowNotice;
        this.rowReadingHistory = rowReadingHistory;
        this.statFavorites = statFavorites;
        this.statFavoritesCount = statFavoritesCount;
        this.statReplies = statReplies;
        this.statRepliesCount = statRepliesCount;
        this.statThreads = statThreads;
        this.statThreadsCount = statThreadsCount;
        this.statsSection = statsSection;
        this.toolsHeading = toolsHeading;
        this.username = username;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentMeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating against parent lets the root take the parent's LayoutParams, but attach is
        // always false here. When attachToParent is true, the root is added below, before bind
        // runs, so it is already attached even if bind then throws. A true flag with a null parent
        // fails with NullPointerException at addView.
        View root = inflater.inflate(R.layout.fragment_me, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    public static FragmentMeBinding bind(View rootView) {
        // The position of each ID here is the position of its view in the constructor call: entry
        // i becomes v[i] and is cast in that slot. A new view must therefore go in at the same
        // index in both places. For example, scroll is entry 8 and is cast to ScrollView as v[8],
        // and username is entry 27, the last argument.
        int[] ids = {
            R.id.account_row, R.id.avatar, R.id.btn_account, R.id.credits, R.id.header_art_frame, R.id.header_bg,
            R.id.header_settings, R.id.header_title, R.id.scroll, R.id.notice_badge, R.id.profile_credits_bar,
            R.id.profile_credits_block, R.id.profile_credits_note, R.id.profile_group, R.id.profile_level,
            R.id.profile_title_row, R.id.row_download_history, R.id.row_notice, R.id.row_reading_history,
            R.id.stat_favorites, R.id.stat_favorites_count, R.id.stat_replies, R.id.stat_replies_count,
            R.id.stat_threads, R.id.stat_threads_count, R.id.stats_section, R.id.tools_heading, R.id.username,
        };
        View[] v = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // A null result stops binding at this index, so views after it are never searched.
            v[i] = ViewBindings.findChildViewById(rootView, ids[i]);
            if (v[i] == null) {
                // getResourceName gives the package-qualified name, for example
                // com.telviza.xiaoxiaoshuo8:id/avatar when v[1] is the first view not found.
                String missingId = rootView.getResources().getResourceName(ids[i]);
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
            }
        }
        // Each cast must match the view's real class in the layout, or a ClassCastException is
        // thrown here, after every ID has already been found. rootView itself must be a
        // FrameLayout.
        return new FragmentMeBinding((FrameLayout) rootView, (LinearLayout) v[0], (ImageView) v[1], (MaterialButton) v[2],
                (TextView) v[3], (FrameLayout) v[4], (ImageView) v[5], (AppCompatImageView) v[6], (TextView) v[7],
                (ScrollView) v[8], (TextView) v[9], (LinearProgressIndicator) v[10], (LinearLayout) v[11], (TextView) v[12],
                (TextView) v[13], (TextView) v[14], (LinearLayout) v[15], (LinearLayout) v[16], (LinearLayout) v[17],
                (LinearLayout) v[18], (LinearLayout) v[19], (TextView) v[20], (LinearLayout) v[21], (TextView) v[22],
                (LinearLayout) v[23], (TextView) v[24], (LinearLayout) v[25], (TextView) v[26], (TextView) v[27]);
    }
}
