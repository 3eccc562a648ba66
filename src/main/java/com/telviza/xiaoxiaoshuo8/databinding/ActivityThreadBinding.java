/*
 * Inflates the thread layout and collects twenty views: swipe, recycler, state and toolbar, plus
 * sixteen quick_ views. Construction is private, and the single inflate method does the lookups
 * itself. inflate is therefore the only way to obtain an instance, and it always inflates a fresh
 * layout rather than wrapping an existing view. The root is inflated without a parent and must be
 * a LinearLayout. A missing view stops inflation with a NullPointerException naming its ID, so no
 * partially filled binding is ever returned.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import com.telviza.xiaoxiaoshuo8.R;
import com.telviza.xiaoxiaoshuo8.ui.base.StateView;
import com.telviza.xiaoxiaoshuo8.ui.forum.QuickReplyActionsLayout;
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichBodyView;

/**
 * Binding for the thread screen (activity_thread): toolbar, the post list with its swipe and state
 * views, and the quick reply bar below it.
 */
public final class ActivityThreadBinding {
    /**
     * Private, unlike the view fields, so callers reach the root only through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final SwipeRefreshLayout swipe;
    @NonNull
    public final RecyclerView recycler;
    @NonNull
    public final StateView state;
    @NonNull
    public final MaterialToolbar toolbar;
    @NonNull
    public final QuickReplyActionsLayout quickActions;
    @NonNull
    public final ImageButton quickAttach;
    @NonNull
    public final ImageView quickAvatar;
    @NonNull
    public final ImageButton quickFullscreen;
    @NonNull
    public final ImageButton quickImage;
    @NonNull
    public final RichBodyView quickInput;
    @NonNull
    public final LinearLayout quickInputArea;
    @NonNull
    public final ProgressBar quickProgress;
    @NonNull
    public final LinearLayout quickQuoteChip;
    @NonNull
    public final TextView quickQuoteLabel;
    @NonNull
    public final ImageButton quickQuoteRemove;
    @NonNull
    public final ImageButton quickSend;
    @NonNull
    public final LinearLayout quickThumbs;
    @NonNull
    public final HorizontalScrollView quickThumbsScroll;
    /**
     * Typed as plain View, so any view type carrying quick_upload_cancel in the layout satisfies
     * the lookup.
     */
    @NonNull
    public final View quickUploadCancel;
    @NonNull
    public final TextView quickUploadStatus;

    /**
     * Private, so instances come only from inflate, which passes arguments only after every lookup
     * has found its view.
     */
    private ActivityThreadBinding(@NonNull LinearLayout rootView, @NonNull SwipeRefreshLayout swipe, @NonNull RecyclerView recycler, @NonNull StateView state, @NonNull MaterialToolbar toolbar, @NonNull QuickReplyActionsLayout quickActions, @NonNull ImageButton quickAttach, @NonNull ImageView quickAvatar, @NonNull ImageButton quickFullscreen, @NonNull ImageButton quickImage, @NonNull RichBodyView quickInput, @NonNull LinearLayout quickInputArea, @NonNull ProgressBar quickProgress, @NonNull LinearLayout quickQuoteChip, @NonNull TextView quickQuoteLabel, @NonNull ImageButton quickQuoteRemove, @NonNull ImageButton quickSend, @NonNull LinearLayout quickThumbs, @NonNull HorizontalScrollView quickThumbsScroll, @NonNull View quickUploadCancel, @NonNull TextView quickUploadStatus) {
        this.rootView = rootView;
        this.swipe = swipe;
        this.recycler = recycler;
        this.state = state;
        this.toolbar = toolbar;
        this.quickActions = quickActions;
        this.quickAttach = quickAttach;
        this.quickAvatar = quickAvatar;
        this.quickFullscreen = quickFullscreen;
        this.quickImage = quickImage;
        this.quickInput = quickInput;
        this.quickInputArea = quickInputArea;
        this.quickProgress = quickProgress;
        this.quickQuoteChip = quickQuoteChip;
        this.quickQuoteLabel = quickQuoteLabel;
        this.quickQuoteRemove = quickQuoteRemove;
        this.quickSend = quickSend;
        this.quickThumbs = quickThumbs;
        this.quickThumbsScroll = quickThumbsScroll;
        this.quickUploadCancel = quickUploadCancel;
        this.quickUploadStatus = quickUploadStatus;
    }

    @NonNull
    public LinearLayout getRoot() {
        // Returns the LinearLayout that inflate created. The binding never attaches it, so the
        // caller must add it to a window or container.
        return rootView;
    }

    @NonNull
    public static ActivityThreadBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means the inflater cannot create layout params for the root, so
        // layout_width and similar root attributes are not applied, and the view is not attached
        // anywhere.
        View root = inflater.inflate(R.layout.activity_thread, null, false);
        // id is updated before each of the twenty lookups, so a break out of the labeled block
        // leaves it on the ID that failed. For example, if quick_input is absent, the nine earlier
        // views have been found and the message names R.id.quick_input.
        int id;
        missingId: {
            id = R.id.swipe;
            SwipeRefreshLayout swipe = ViewBindings.findChildViewById(root, id);
            if (swipe == null) {
                break missingId;
            }
            id = R.id.recycler;
            RecyclerView recycler = ViewBindings.findChildViewById(root, id);
            if (recycler == null) {
                break missingId;
            }
            id = R.id.state;
            StateView state = ViewBindings.findChildViewById(root, id);
            if (state == null) {
                break missingId;
            }
            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(root, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.quick_actions;
            QuickReplyActionsLayout quickActions = ViewBindings.findChildViewById(root, id);
            if (quickActions == null) {
                break missingId;
            }
            id = R.id.quick_attach;
            ImageButton quickAttach = ViewBindings.findChildViewById(root, id);
            if (quickAttach == null) {
                break missingId;
            }
            id = R.id.quick_avatar;
            ImageView quickAvatar = ViewBindings.findChildViewById(root, id);
            if (quickAvatar == null) {
                break missingId;
            }
            id = R.id.quick_fullscreen;
            ImageButton quickFullscreen = ViewBindings.findChildViewById(root, id);
            if (quickFullscreen == null) {
                break missingId;
            }
            id = R.id.quick_image;
            ImageButton quickImage = ViewBindings.findChildViewById(root, id);
            if (quickImage == null) {
                break missingId;
            }
            id = R.id.quick_input;
            // The generic lookup result is cast to RichBodyView on assignment. If the view with
            // this ID is another class, this line throws ClassCastException rather than taking the
            // missing-view path.
            RichBodyView quickInput = ViewBindings.findChildViewById(root, id);
            if (quickInput == null) {
                break missingId;
            }
            id = R.id.quick_input_area;
            LinearLayout quickInputArea = ViewBindings.findChildViewById(root, id);
            if (quickInputArea == null) {
                break missingId;
            }
            id = R.id.quick_progress;
            ProgressBar quickProgress = ViewBindings.findChildViewById(root, id);
            if (quickProgress == null) {
                break missingId;
            }
            id = R.id.quick_quote_chip;
            LinearLayout quickQuoteChip = ViewBindings.findChildViewById(root, id);
            if (quickQuoteChip == null) {
                break missingId;
            }
            id = R.id.quick_quote_label;
            TextView quickQuoteLabel = ViewBindings.findChildViewById(root, id);
            if (quickQuoteLabel == null) {
                break missingId;
            }
            id = R.id.quick_quote_remove;
            ImageButton quickQuoteRemove = ViewBindings.findChildViewById(root, id);
            if (quickQuoteRemove == null) {
                break missingId;
            }
            id = R.id.quick_send;
            ImageButton quickSend = ViewBindings.findChildViewById(root, id);
            if (quickSend == null) {
                break missingId;
            }
            id = R.id.quick_thumbs;
            LinearLayout quickThumbs = ViewBindings.findChildViewById(root, id);
            if (quickThumbs == null) {
                break missingId;
            }
            id = R.id.quick_thumbs_scroll;
            HorizontalScrollView quickThumbsScroll = ViewBindings.findChildViewById(root, id);
            if (quickThumbsScroll == null) {
                break missingId;
            }
            id = R.id.quick_upload_cancel;
            View quickUploadCancel = ViewBindings.findChildViewById(root, id);
            if (quickUploadCancel == null) {
                break missingId;
            }
            id = R.id.quick_upload_status;
            TextView quickUploadStatus = ViewBindings.findChildViewById(root, id);
            if (quickUploadStatus == null) {
                break missingId;
            }
            // Reached only when all twenty views were found. The cast of root to LinearLayout can
            // still throw ClassCastException if the layout's top element is another type.
            return new ActivityThreadBinding((LinearLayout) root, swipe, recycler, state, toolbar, quickActions, quickAttach, quickAvatar, quickFullscreen, quickImage, quickInput, quickInputArea, quickProgress, quickQuoteChip, quickQuoteLabel, quickQuoteRemove, quickSend, quickThumbs, quickThumbsScroll, quickUploadCancel, quickUploadStatus);
        }
        // Reached only through a break, with id on the first ID whose lookup returned null;
        // getResourceName turns that number into readable text for the message.
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
