/*
 * Binds the page bar below a thread's posts: next and previous buttons, current and total page
 * texts, and the page picker view. The one inflate method creates the bar, attaches it only on
 * request, finds all five views and then builds the binding. A missing view ends in an exception
 * naming its ID, so no binding is ever returned with a null field.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;

/**
 * The page bar under a thread's posts: previous and next page buttons and the page picker.
 */
public final class ItemThreadPagebarBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final ImageButton nextPage;
    @NonNull
    public final TextView pageCurrent;
    @NonNull
    public final View pagePicker;
    @NonNull
    public final TextView pageTotal;
    @NonNull
    public final ImageButton previousPage;

    /**
     * Private, so every instance comes from inflate with all five views found under the bar's
     * root.
     */
    private ItemThreadPagebarBinding(@NonNull LinearLayout rootView, @NonNull ImageButton nextPage, @NonNull TextView pageCurrent, @NonNull View pagePicker, @NonNull TextView pageTotal, @NonNull ImageButton previousPage) {
        this.rootView = rootView;
        this.nextPage = nextPage;
        this.pageCurrent = pageCurrent;
        this.pagePicker = pagePicker;
        this.pageTotal = pageTotal;
        this.previousPage = previousPage;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemThreadPagebarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Parent is passed only so the inflater can build LayoutParams that suit it. The bar joins
        // the parent only through the addView just below.
        View root = inflater.inflate(R.layout.item_thread_pagebar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        int id;
        // Lookups run next_page, page_current, page_picker, page_total, previous_page. If both
        // buttons are missing, next_page is the one reported.
        missingId: {
            id = R.id.next_page;
            ImageButton nextPage = ViewBindings.findChildViewById(root, id);
            if (nextPage == null) {
                break missingId;
            }
            id = R.id.page_current;
            TextView pageCurrent = ViewBindings.findChildViewById(root, id);
            if (pageCurrent == null) {
                break missingId;
            }
            id = R.id.page_picker;
            // Held as a plain View, so the picker passes this check whatever widget class it is in
            // the layout.
            View pagePicker = ViewBindings.findChildViewById(root, id);
            if (pagePicker == null) {
                break missingId;
            }
            id = R.id.page_total;
            TextView pageTotal = ViewBindings.findChildViewById(root, id);
            if (pageTotal == null) {
                break missingId;
            }
            id = R.id.previous_page;
            ImageButton previousPage = ViewBindings.findChildViewById(root, id);
            if (previousPage == null) {
                break missingId;
            }
            // The root must be a LinearLayout, or the cast throws ClassCastException.
            return new ItemThreadPagebarBinding((LinearLayout) root, nextPage, pageCurrent, pagePicker, pageTotal, previousPage);
        }
        // id still holds the ID whose lookup returned null, and getResourceName turns it into
        // readable text for the message.
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
