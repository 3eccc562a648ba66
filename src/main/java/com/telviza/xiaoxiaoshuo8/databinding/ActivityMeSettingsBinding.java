package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.appbar.MaterialToolbar;
import com.telviza.xiaoxiaoshuo8.R;

/**
 * Holds the settings screen: toolbar and the night mode, cache, log export and about rows.
 */
public final class ActivityMeSettingsBinding {
    @NonNull public final LinearLayout rootView;
    @NonNull public final MaterialToolbar toolbar;
    @NonNull public final LinearLayout nightModeRow;
    @NonNull public final TextView nightModeValue;
    @NonNull public final LinearLayout cacheRow;
    @NonNull public final TextView cacheSize;
    @NonNull public final LinearLayout logExportRow;
    @NonNull public final TextView logExportDesc;
    @NonNull public final LinearLayout aboutRow;

    private ActivityMeSettingsBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.toolbar = rootView.findViewById(R.id.toolbar);
        this.nightModeRow = rootView.findViewById(R.id.night_mode_row);
        this.nightModeValue = rootView.findViewById(R.id.night_mode_value);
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
        View root = inflater.inflate(R.layout.activity_me_settings, null, false);
        return new ActivityMeSettingsBinding((LinearLayout) root);
    }
}
