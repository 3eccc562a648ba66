package com.telviza.xiaoxiaoshuo8.databinding;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;

/**
 * Holds one ranked book row. The rank number has its own text view, apart from the title.
 */
public final class ItemBookRankedBinding {
    public final TextView author;
    public final ShapeableImageView cover;
    public final TextView rank;
    public final LinearLayout rootView;
    public final TextView title;

    public ItemBookRankedBinding(LinearLayout layout, TextView author, ShapeableImageView cover, TextView rank, TextView title) {
        // rootView is the layout argument itself.
        this.rootView = layout;
        this.author = author;
        this.cover = cover;
        this.rank = rank;
        this.title = title;
    }
}
