/*
 * Binds the reader settings sheet under a NestedScrollView root. It holds the font size buttons,
 * the current font and value texts, the font header row, line and paragraph spacing sliders, two
 * chip groups and the volume key switch. inflate creates the layout and passes it to bind, which
 * resolves all ten child views in a fixed order. The first one it cannot find is named in a
 * NullPointerException. Because the constructor is public, code may build an instance without
 * these checks.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

/**
 * Holds the reader settings sheet: font size steps, font row, spacing sliders, theme and page-turn chips, volume-key switch.
 */
public final class SheetReaderSettingsBinding {
    /**
     * The root is a NestedScrollView, not a LinearLayout like the other rows, so getRoot and this
     * field return the scroll container.
     */
    @NonNull
    public final NestedScrollView rootView;
    @NonNull
    public final MaterialButton btnFontMinus;
    @NonNull
    public final MaterialButton btnFontPlus;
    @NonNull
    public final TextView fontCurrent;
    @NonNull
    public final LinearLayout fontHeader;
    @NonNull
    public final TextView fontValue;
    @NonNull
    public final ChipGroup modeGroup;
    @NonNull
    public final Slider sliderLine;
    @NonNull
    public final Slider sliderPara;
    @NonNull
    public final MaterialSwitch switchVolumeKey;
    @NonNull
    public final ChipGroup themeGroup;

    /**
     * Takes eleven arguments in a fixed order. Several share a type (two MaterialButtons, two
     * TextViews, two Sliders, two ChipGroups), so swapped arguments compile and only show up when
     * the sheet behaves wrongly.
     */
    public SheetReaderSettingsBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton btnFontMinus, @NonNull MaterialButton btnFontPlus, @NonNull TextView fontCurrent, @NonNull LinearLayout fontHeader, @NonNull TextView fontValue, @NonNull ChipGroup modeGroup, @NonNull Slider sliderLine, @NonNull Slider sliderPara, @NonNull MaterialSwitch switchVolumeKey, @NonNull ChipGroup themeGroup) {
        this.rootView = rootView;
        this.btnFontMinus = btnFontMinus;
        this.btnFontPlus = btnFontPlus;
        this.fontCurrent = fontCurrent;
        this.fontHeader = fontHeader;
        this.fontValue = fontValue;
        this.modeGroup = modeGroup;
        this.sliderLine = sliderLine;
        this.sliderPara = sliderPara;
        this.switchVolumeKey = switchVolumeKey;
        this.themeGroup = themeGroup;
    }

    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetReaderSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root's layout_ attributes get no parent-typed
        // LayoutParams until a container adds the sheet.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SheetReaderSettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Parent only shapes LayoutParams here. The sheet is added to parent only by the addView
        // below.
        View root = inflater.inflate(R.layout.sheet_reader_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static SheetReaderSettingsBinding bind(@NonNull View rootView) {
        int id;
        // The ten lookups run from btn_font_minus to theme_group, and each assigns id first. After
        // a break, id names the first absent view in this order.
        missingId: {
            id = R.id.btn_font_minus;
            MaterialButton btnFontMinus = ViewBindings.findChildViewById(rootView, id);
            if (btnFontMinus == null) {
                break missingId;
            }

            id = R.id.btn_font_plus;
            MaterialButton btnFontPlus = ViewBindings.findChildViewById(rootView, id);
            if (btnFontPlus == null) {
                break missingId;
            }

            id = R.id.font_current;
            TextView fontCurrent = ViewBindings.findChildViewById(rootView, id);
            if (fontCurrent == null) {
                break missingId;
            }

            id = R.id.font_header;
            // The generic lookup casts the found view to LinearLayout. A font_header of another
            // type throws ClassCastException, not the missing-view exception.
            LinearLayout fontHeader = ViewBindings.findChildViewById(rootView, id);
            if (fontHeader == null) {
                break missingId;
            }

            id = R.id.font_value;
            TextView fontValue = ViewBindings.findChildViewById(rootView, id);
            if (fontValue == null) {
                break missingId;
            }

            id = R.id.mode_group;
            // mode_group and theme_group are both ChipGroups, told apart only by their IDs.
            ChipGroup modeGroup = ViewBindings.findChildViewById(rootView, id);
            if (modeGroup == null) {
                break missingId;
            }

            id = R.id.slider_line;
            // Both sliders share the Slider type, and only the ID decides which one becomes
            // sliderLine and which becomes sliderPara.
            Slider sliderLine = ViewBindings.findChildViewById(rootView, id);
            if (sliderLine == null) {
                break missingId;
            }

            id = R.id.slider_para;
            Slider sliderPara = ViewBindings.findChildViewById(rootView, id);
            if (sliderPara == null) {
                break missingId;
            }

            id = R.id.switch_volume_key;
            // The cast to MaterialSwitch fails with ClassCastException if switch_volume_key is
            // another kind of switch.
            MaterialSwitch switchVolumeKey = ViewBindings.findChildViewById(rootView, id);
            if (switchVolumeKey == null) {
                break missingId;
            }

            id = R.id.theme_group;
            ChipGroup themeGroup = ViewBindings.findChildViewById(rootView, id);
            if (themeGroup == null) {
                break missingId;
            }

            // The cast requires the layout root to be a NestedScrollView. Any other root type
            // throws ClassCastException after all ten lookups have passed.
            return new SheetReaderSettingsBinding((NestedScrollView) rootView, btnFontMinus, btnFontPlus, fontCurrent, fontHeader, fontValue, modeGroup, sliderLine, sliderPara, switchVolumeKey, themeGroup);
        }
        // Only a break reaches this line. If themeGroup alone is missing, every earlier lookup
        // succeeded and the message names theme_group.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
