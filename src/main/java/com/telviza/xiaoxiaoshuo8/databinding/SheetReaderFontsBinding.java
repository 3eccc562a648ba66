/*
 * Binds the reader font sheet: a close view, import and toggle buttons, and two LinearLayouts for
 * the font list and the system font list. inflate builds the layout and passes it to bind, which
 * finds the five views by ID and throws naming the first missing one. The public constructor and
 * fields let callers build or reach the views directly.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;
import com.google.android.material.button.MaterialButton;

/**
 * Holds the reader font sheet: close, import, the font list and the collapsible system font list.
 */
public final class SheetReaderFontsBinding {
    @NonNull
    public final LinearLayout rootView;
    /**
     * Held as a plain View, so the close control may be any widget that exists under the close ID.
     */
    @NonNull
    public final View close;
    @NonNull
    public final MaterialButton importButton;
    @NonNull
    public final MaterialButton toggleButton;
    /**
     * Held as LinearLayout containers, so rows can be added to these two lists with addView at
     * runtime.
     */
    @NonNull
    public final LinearLayout fontList;
    @NonNull
    public final LinearLayout systemFontList;

    public SheetReaderFontsBinding(@NonNull LinearLayout rootView, @NonNull View close, @NonNull MaterialButton importButton, @NonNull MaterialButton toggleButton, @NonNull LinearLayout fontList, @NonNull LinearLayout systemFontList) {
        this.rootView = rootView;
        this.close = close;
        this.importButton = importButton;
        this.toggleButton = toggleButton;
        this.fontList = fontList;
        this.systemFontList = systemFontList;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetReaderFontsBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent, so the root's layout_ attributes have no parent-typed LayoutParams until
        // a container adds the sheet.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SheetReaderFontsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching happens only through addView below, and only when the caller sets
        // attachToParent.
        View root = inflater.inflate(R.layout.sheet_reader_fonts, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static SheetReaderFontsBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run close, import, toggle, font list, system font list. If both lists are
        // missing, font_list is reported.
        missingId: {
            id = R.id.close;
            View close = ViewBindings.findChildViewById(rootView, id);
            if (close == null) {
                break missingId;
            }

            id = R.id.import_button;
            MaterialButton importButton = ViewBindings.findChildViewById(rootView, id);
            if (importButton == null) {
                break missingId;
            }

            id = R.id.toggle_button;
            MaterialButton toggleButton = ViewBindings.findChildViewById(rootView, id);
            if (toggleButton == null) {
                break missingId;
            }

            id = R.id.font_list;
            // The generic lookup casts to LinearLayout. A font_list of another ViewGroup type
            // throws ClassCastException here, not the missing-view exception.
            LinearLayout fontList = ViewBindings.findChildViewById(rootView, id);
            if (fontList == null) {
                break missingId;
            }

            id = R.id.system_font_list;
            LinearLayout systemFontList = ViewBindings.findChildViewById(rootView, id);
            if (systemFontList == null) {
                break missingId;
            }

            // The argument order matches the constructor. Both buttons are MaterialButtons, so
            // swapping them would still compile.
            return new SheetReaderFontsBinding((LinearLayout) rootView, close, importButton, toggleButton, fontList, systemFontList);
        }
        // id holds the ID whose lookup returned null when this line is reached by a break.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
