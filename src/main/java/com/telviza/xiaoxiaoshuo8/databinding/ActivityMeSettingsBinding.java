/*
 * Binds the settings screen from a LinearLayout root. Unlike the other bindings, all lookups run
 * in the private constructor through findViewById, and inflate is the only way to build one. The
 * fields come in pairs: a row container and the TextView that shows its current value, plus the
 * toolbar and the about row.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.appbar.MaterialToolbar;
import com.telviza.xiaoxiaoshuo8.R;

/**
 * Holds the settings screen: toolbar and the night mode, avatar shape, sticky threads, message and
 * shelf update notification, cache, log export and about rows.
 */
public final class ActivityMeSettingsBinding {
    @NonNull public final LinearLayout rootView;
    @NonNull public final MaterialToolbar toolbar;
    @NonNull public final LinearLayout nightModeRow;
    @NonNull public final TextView nightModeValue;
    @NonNull public final LinearLayout avatarShapeRow;
    @NonNull public final TextView avatarShapeValue;
    @NonNull public final LinearLayout stickyThreadsRow;
    @NonNull public final TextView stickyThreadsValue;
    @NonNull public final LinearLayout messageNotifyRow;
    @NonNull public final TextView messageNotifyValue;
    @NonNull public final LinearLayout bookUpdateNotifyRow;
    @NonNull public final TextView bookUpdateNotifyValue;
    @NonNull public final LinearLayout cacheRow;
    @NonNull public final TextView cacheSize;
    @NonNull public final LinearLayout logExportRow;
    @NonNull public final TextView logExportDesc;
    @NonNull public final LinearLayout aboutRow;

    /**
     * The constructor is private, so the only route in is inflate, which passes the freshly
     * inflated root.
     */
    private ActivityMeSettingsBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        // View.findViewById checks the view itself and then all its descendants, and it returns
        // null when no view has the id.
        this.toolbar = rootView.findViewById(R.id.toolbar);
        this.nightModeRow = rootView.findViewById(R.id.night_mode_row);
        this.nightModeValue = rootView.findViewById(R.id.night_mode_value);
        this.avatarShapeRow = rootView.findViewById(R.id.avatar_shape_row);
        this.avatarShapeValue = rootView.findViewById(R.id.avatar_shape_value);
        this.stickyThreadsRow = rootView.findViewById(R.id.sticky_threads_row);
        this.stickyThreadsValue = rootView.findViewById(R.id.sticky_threads_value);
        this.messageNotifyRow = rootView.findViewById(R.id.message_notify_row);
        this.messageNotifyValue = rootView.findViewById(R.id.message_notify_value);
        this.bookUpdateNotifyRow = rootView.findViewById(R.id.book_update_notify_row);
        this.bookUpdateNotifyValue = rootView.findViewById(R.id.book_update_notify_value);
        this.cacheRow = rootView.findViewById(R.id.cache_row);
        this.cacheSize = rootView.findViewById(R.id.cache_size);
        this.logExportRow = rootView.findViewById(R.id.log_export_row);
        this.logExportDesc = rootView.findViewById(R.id.log_export_desc);
        this.aboutRow = rootView.findViewById(R.id.about_row);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMeSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's own layout_ attributes are not turned into layout params.
        View root = inflater.inflate(R.layout.activity_me_settings, null, false);
        // The cast requires the layout root to be a LinearLayout.
        return new ActivityMeSettingsBinding((LinearLayout) root);
    }
}
