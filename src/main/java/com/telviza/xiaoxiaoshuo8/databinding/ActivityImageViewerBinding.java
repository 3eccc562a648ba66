/*
 * Binds the image viewer layout under a FrameLayout root and implements ViewBinding, so generic
 * code can reach the root through getRoot. inflate always inflates without a parent; bind checks
 * five child views in order and throws, naming the first one missing.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.telviza.xiaoxiaoshuo8.R;

/** Views of activity_image_viewer: the pager and the top bar with close, counter and save. */
public final class ActivityImageViewerBinding implements ViewBinding {
    /**
     * The root is private and reached only through getRoot.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button close;

    @NonNull
    public final LinearLayout controls;

    @NonNull
    public final TextView counter;

    @NonNull
    public final ViewPager2 pager;

    @NonNull
    public final Button save;

    /**
     * The constructor is private, so instances come only from bind after every view has been
     * found.
     */
    private ActivityImageViewerBinding(@NonNull FrameLayout rootView, @NonNull Button close,
            @NonNull LinearLayout controls, @NonNull TextView counter, @NonNull ViewPager2 pager,
            @NonNull Button save) {
        this.rootView = rootView;
        this.close = close;
        this.controls = controls;
        this.counter = counter;
        this.pager = pager;
        this.save = save;
    }

    /**
     * This satisfies ViewBinding.getRoot with the narrower FrameLayout return type.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's own layout_ attributes are not turned into layout params.
        return bind(inflater.inflate(R.layout.activity_image_viewer, null, false));
    }

    @NonNull
    public static ActivityImageViewerBinding bind(@NonNull View rootView) {
        int id;
        // In this labelled block, a failed lookup breaks out with id still set to the missing
        // view's id.
        missingId: {
            // The order close, controls, counter, pager, save decides which view is named when
            // several are missing.
            id = R.id.close;
            Button close = ViewBindings.findChildViewById(rootView, id);
            if (close == null) {
                break missingId;
            }
            id = R.id.controls;
            LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
            if (controls == null) {
                break missingId;
            }
            id = R.id.counter;
            TextView counter = ViewBindings.findChildViewById(rootView, id);
            if (counter == null) {
                break missingId;
            }
            id = R.id.pager;
            ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
            if (pager == null) {
                break missingId;
            }
            id = R.id.save;
            Button save = ViewBindings.findChildViewById(rootView, id);
            if (save == null) {
                break missingId;
            }
            // This is reached only when all five lookups succeed; the cast requires the root to be
            // a FrameLayout.
            return new ActivityImageViewerBinding((FrameLayout) rootView, close, controls, counter, pager, save);
        }
        // The message carries the resource name, not the raw integer id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
