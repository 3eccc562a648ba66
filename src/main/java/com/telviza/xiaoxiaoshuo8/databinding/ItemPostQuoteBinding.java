package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

/**
 * A quote card of a post body; the renderer puts the quote's header and body into root.
 */
public final class ItemPostQuoteBinding {
    @NonNull
    private final LinearLayout rootView;

    private ItemPostQuoteBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPostQuoteBinding bind(@NonNull View rootView) {
        return new ItemPostQuoteBinding((LinearLayout) rootView);
    }
}
