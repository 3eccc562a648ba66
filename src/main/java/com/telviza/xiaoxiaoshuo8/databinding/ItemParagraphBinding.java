/*
 * Wraps a row whose root view is a single TextView. inflate and bind both pass that same TextView
 * as rootView and as paragraph, so the two fields refer to one object.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telviza.xiaoxiaoshuo8.R;

public final class ItemParagraphBinding {
    public final TextView paragraph;
    public final TextView rootView;

    public ItemParagraphBinding(TextView rootView, TextView paragraph) {
        this.rootView = rootView;
        this.paragraph = paragraph;
    }

    public TextView getRoot() {
        return rootView;
    }

    public static ItemParagraphBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // There is no attach flag: viewGroup supplies LayoutParams, but the view is never added to
        // it.
        View view = layoutInflater.inflate(R.layout.item_home_section_header, viewGroup, false);
        // A null result is turned into a NullPointerException with the message rootView. A root
        // that is not a TextView fails instead at the cast below with ClassCastException.
        if (view == null) {
            throw new NullPointerException("rootView");
        }
        TextView textView = (TextView) view;
        return new ItemParagraphBinding(textView, textView);
    }

    /**
     * Binds an item_paragraph row, whose root is the paragraph TextView itself.
     */
    public static ItemParagraphBinding bind(View view) {
        // No child lookup is done; the cast alone checks that the view is a TextView.
        TextView textView = (TextView) view;
        return new ItemParagraphBinding(textView, textView);
    }
}
