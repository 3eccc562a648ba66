/*
 * Gathers the four views of a status overlay: a message box with its text, a progress bar and a
 * retry button. The layout's root is a merge tag, so inflate adds the views straight into parent
 * and binds against parent, and getRoot returns that parent rather than a view of the layout. bind
 * finds the views in a fixed order and throws on the first one absent.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.telviza.xiaoxiaoshuo8.R;

/** Views of view_state, a merge layout inflated into its StateView parent. */
public final class ViewStateBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final LinearLayout stateMessageBox;

    @NonNull
    public final TextView stateMessage;

    @NonNull
    public final ProgressBar stateProgress;

    @NonNull
    public final MaterialButton stateRetry;

    private ViewStateBinding(@NonNull View rootView, @NonNull LinearLayout stateMessageBox,
            @NonNull TextView stateMessage, @NonNull ProgressBar stateProgress, @NonNull MaterialButton stateRetry) {
        this.rootView = rootView;
        this.stateMessageBox = stateMessageBox;
        this.stateMessage = stateMessage;
        this.stateProgress = stateProgress;
        this.stateRetry = stateRetry;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewStateBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // Inflating a merge layout only works with a real parent to attach to, so parent must be
        // non-null; after this call the views are parent's children and the search in bind runs
        // there.
        inflater.inflate(R.layout.view_state, parent);
        return bind(parent);
    }

    @NonNull
    public static ViewStateBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.state_message_box;
            LinearLayout stateMessageBox = ViewBindings.findChildViewById(rootView, id);
            if (stateMessageBox == null) {
                break missingId;
            }
            id = R.id.state_message;
            TextView stateMessage = ViewBindings.findChildViewById(rootView, id);
            if (stateMessage == null) {
                break missingId;
            }
            id = R.id.state_progress;
            ProgressBar stateProgress = ViewBindings.findChildViewById(rootView, id);
            if (stateProgress == null) {
                break missingId;
            }
            id = R.id.state_retry;
            MaterialButton stateRetry = ViewBindings.findChildViewById(rootView, id);
            if (stateRetry == null) {
                break missingId;
            }
            return new ViewStateBinding(rootView, stateMessageBox, stateMessage, stateProgress, stateRetry);
        }
        // Here id is the ID of the lookup that failed, and getResourceName turns it into the full
        // package:type/name form used in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
