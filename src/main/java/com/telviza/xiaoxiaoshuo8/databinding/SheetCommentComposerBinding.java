/*
 * Binds the comment composer sheet: a target text, the rich text input, an error line and the send
 * button. inflate builds the layout with no parent and passes it to bind. bind resolves each view
 * by ID and builds the binding only if all four exist. The fields are public, but the constructor
 * is private, so every instance has gone through bind's checks.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichBodyView;
import com.google.android.material.button.MaterialButton;

/**
 * The comment (点评) composer sheet: target line, input, error line and send button.
 */
public final class SheetCommentComposerBinding {
    /**
     * Exposed both as this public field and through getRoot. Both return the same LinearLayout.
     */
    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final TextView commentTarget;

    @NonNull
    public final RichBodyView commentInput;

    @NonNull
    public final TextView commentError;

    @NonNull
    public final MaterialButton commentSend;

    private SheetCommentComposerBinding(@NonNull LinearLayout rootView, @NonNull TextView commentTarget,
            @NonNull RichBodyView commentInput, @NonNull TextView commentError, @NonNull MaterialButton commentSend) {
        this.rootView = rootView;
        this.commentTarget = commentTarget;
        this.commentInput = commentInput;
        this.commentError = commentError;
        this.commentSend = commentSend;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attaching, so the root's layout_ attributes stay unresolved
     * until whichever container shows the sheet adds it.
     */
    @NonNull
    public static SheetCommentComposerBinding inflate(@NonNull LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.sheet_comment_composer, null, false));
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static SheetCommentComposerBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run target, input, error, send. The first null stops the search and leaves its
        // ID in id.
        missingId: {
            id = R.id.comment_target;
            TextView commentTarget = ViewBindings.findChildViewById(rootView, id);
            if (commentTarget == null) {
                break missingId;
            }

            id = R.id.comment_input;
            // The generic lookup casts the found view to RichBodyView. If comment_input is a
            // different class in the layout, this throws ClassCastException, not the missing-view
            // exception.
            RichBodyView commentInput = ViewBindings.findChildViewById(rootView, id);
            if (commentInput == null) {
                break missingId;
            }

            id = R.id.comment_error;
            TextView commentError = ViewBindings.findChildViewById(rootView, id);
            if (commentError == null) {
                break missingId;
            }

            id = R.id.comment_send;
            MaterialButton commentSend = ViewBindings.findChildViewById(rootView, id);
            if (commentSend == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or the cast fails before the binding exists.
            return new SheetCommentComposerBinding((LinearLayout) rootView, commentTarget, commentInput, commentError, commentSend);
        }
        // id holds the ID that was not found. If only the send button is absent, the message names
        // comment_send.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
