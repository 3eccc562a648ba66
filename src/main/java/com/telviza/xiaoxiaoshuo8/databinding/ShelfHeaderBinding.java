package com.telviza.xiaoxiaoshuo8.databinding;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds the shelf header's views: the book count text and the update action text.
 */
public final class ShelfHeaderBinding {
    public final TextView bookCount;
    public final LinearLayout rootView;
    public final TextView updateAction;

    public ShelfHeaderBinding(LinearLayout layout, TextView bookCount, TextView updateAction) {
        // rootView is the layout argument itself.
        this.rootView = layout;
        this.bookCount = bookCount;
        this.updateAction = updateAction;
    }
}
