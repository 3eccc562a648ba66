/*
 * Wraps the two text views of one item_catalog_volume header row. Both inflate overloads end in
 * bind, which finds volume_title and then volume_summary by ID and builds the binding around the
 * root cast to LinearLayout. If an ID is absent, bind throws with its resource name instead of
 * returning.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;

/**
 * Holds one volume header row: title and chapter count summary.
 */
public final class ItemCatalogVolumeBinding {
    /**
     * bind casts the root to LinearLayout, so item_catalog_volume must have one at its top.
     */
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final TextView volumeTitle;
    @NonNull
    public final TextView volumeSummary;

    public ItemCatalogVolumeBinding(@NonNull LinearLayout rootView, @NonNull TextView volumeTitle, @NonNull TextView volumeSummary) {
        this.rootView = rootView;
        this.volumeTitle = volumeTitle;
        this.volumeSummary = volumeSummary;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attaching, so no parent shapes the root's layout params; when
     * the root is added later, the container falls back to default params.
     */
    @NonNull
    public static ItemCatalogVolumeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCatalogVolumeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, parent must be non-null because addView is called on it; the
        // two-argument form above never attaches.
        View root = inflater.inflate(R.layout.item_catalog_volume, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ItemCatalogVolumeBinding bind(@NonNull View rootView) {
        // Holds the ID of the current lookup so the error path can name it.
        int id;
        missingId: {
            id = R.id.volume_title;
            TextView volumeTitle = ViewBindings.findChildViewById(rootView, id);
            if (volumeTitle == null) {
                break missingId;
            }

            id = R.id.volume_summary;
            TextView volumeSummary = ViewBindings.findChildViewById(rootView, id);
            if (volumeSummary == null) {
                break missingId;
            }

            // Reached only once both text views have been found.
            return new ItemCatalogVolumeBinding((LinearLayout) rootView, volumeTitle, volumeSummary);
        }
        // Turns the int ID into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
