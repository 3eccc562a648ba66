/*
 * Binds one reading history row with its cover, title, chapter line, percent text and delete
 * button. inflate creates the view and bind finds each child by ID and builds the binding. If any
 * child is missing, bind throws naming the first absent ID. The fields and constructor are public,
 * so code may also build the binding directly or reach views without getRoot.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import com.telviza.xiaoxiaoshuo8.R;

/**
 * Holds one reading history row: cover, title, chapter, percent and delete button.
 */
public final class ItemReadingHistoryBinding {
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final ImageView cover;
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView chapter;
    @NonNull
    public final TextView percent;
    @NonNull
    public final MaterialButton btnDelete;

    /**
     * Parameter order follows the field order, with cover coming right after rootView. Swapping
     * two TextView arguments compiles, but it puts text into the wrong views.
     */
    public ItemReadingHistoryBinding(@NonNull LinearLayout rootView, @NonNull ImageView cover, @NonNull TextView title, @NonNull TextView chapter, @NonNull TextView percent, @NonNull MaterialButton btnDelete) {
        this.rootView = rootView;
        this.cover = cover;
        this.title = title;
        this.chapter = chapter;
        this.percent = percent;
        this.btnDelete = btnDelete;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent and without attaching, so the root's layout_ attributes get no
     * parent-typed LayoutParams until a container adds the row.
     */
    @NonNull
    public static ItemReadingHistoryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemReadingHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching through addView, not through the inflater, keeps the flow the same for both
        // values of attachToParent. bind always receives the row's own root.
        View root = inflater.inflate(R.layout.item_reading_history, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ItemReadingHistoryBinding bind(@NonNull View rootView) {
        int id;
        // The lookups run cover, title, chapter, percent, then delete button. If title and percent
        // are both absent, the exception names title.
        missingId: {
            id = R.id.cover;
            ImageView cover = ViewBindings.findChildViewById(rootView, id);
            if (cover == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.chapter;
            TextView chapter = ViewBindings.findChildViewById(rootView, id);
            if (chapter == null) {
                break missingId;
            }

            id = R.id.percent;
            TextView percent = ViewBindings.findChildViewById(rootView, id);
            if (percent == null) {
                break missingId;
            }

            // btn_delete is also the delete button's ID in the offline book row. The search is
            // limited to this rootView, so only this row's button is found.
            id = R.id.btn_delete;
            MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnDelete == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or the cast throws ClassCastException.
            return new ItemReadingHistoryBinding((LinearLayout) rootView, cover, title, chapter, percent, btnDelete);
        }
        // id holds the failed lookup's ID at this point, and getResourceName turns it into its
        // "package:id/name" form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
