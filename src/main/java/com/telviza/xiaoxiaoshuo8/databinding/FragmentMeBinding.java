package com.telviza.xiaoxiaoshuo8.databinding;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Holds the "me" screen's views: header art and settings, account row, profile credits block, the
 * three stat rows with their count texts, and the tool rows.
 */
public final class FragmentMeBinding {
    public final LinearLayout accountRow;
    public final ImageView avatar;
    public final MaterialButton btnAccount;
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

    /**
     * Arguments are taken by position, and many share TextView or LinearLayout. Reordering them at
     * a call site still compiles but binds the wrong views. The scroll argument sits between
     * headerTitle and noticeBadge, so callers must pass it there. Nothing is null-checked.
     */
    public FragmentMeBinding(FrameLayout layout, LinearLayout accountRow, ImageView avatar, MaterialButton btnAccount, TextView credits, FrameLayout headerArtFrame, ImageView headerBg, AppCompatImageView headerSettings, TextView headerTitle, ScrollView scroll, TextView noticeBadge, LinearProgressIndicator profileCreditsBar, LinearLayout profileCreditsBlock, TextView profileCreditsNote, TextView profileGroup, TextView profileLevel, LinearLayout profileTitleRow, LinearLayout rowDownloadHistory, LinearLayout rowNotice, LinearLayout rowReadingHistory, LinearLayout statFavorites, TextView statFavoritesCount, LinearLayout statReplies, TextView statRepliesCount, LinearLayout statThreads, TextView statThreadsCount, LinearLayout statsSection, TextView toolsHeading, TextView username) {
        this.accountRow = accountRow;
        this.avatar = avatar;
        this.btnAccount = btnAccount;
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
}
