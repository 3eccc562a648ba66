/*
 * Holds direct references to the eight views of one forum list row, all handed in through the
 * public constructor. Nothing here inflates a layout or looks views up, so whoever builds it must
 * already have found each view under the row's root.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * One row of the forum list screens (item_forum_list_row); ForumListAdapter looks the views up.
 */
public final class ItemForumListRowBinding {
    @NonNull
    public final LinearLayout root;
    @NonNull
    public final ImageView avatar;
    @NonNull
    public final TextView preview;
    @NonNull
    public final TextView primary;
    @NonNull
    public final ImageButton removeFavorite;
    @NonNull
    public final TextView secondary;
    @NonNull
    public final ImageView typeIcon;
    @NonNull
    public final View unreadDot;

    public ItemForumListRowBinding(@NonNull LinearLayout root, @NonNull ImageView avatar, @NonNull TextView preview, @NonNull TextView primary, @NonNull ImageButton removeFavorite, @NonNull TextView secondary, @NonNull ImageView typeIcon, @NonNull View unreadDot) {
        this.root = root;
        this.avatar = avatar;
        this.preview = preview;
        this.primary = primary;
        this.removeFavorite = removeFavorite;
        this.secondary = secondary;
        this.typeIcon = typeIcon;
        this.unreadDot = unreadDot;
    }
}
