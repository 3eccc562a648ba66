/*
 * Exposes the comment section's comments container so rows can be added to it. bind needs the
 * section's LinearLayout root itself: it finds comments beneath that root, casts the root, and
 * throws a NullPointerException naming the ID when comments is absent.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;
import com.telviza.xiaoxiaoshuo8.R;

/**
 * The comment (点评) section included in a post row; its rows go into comments.
 */
public final class ViewPostCommentSectionBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final LinearLayout comments;

    private ViewPostCommentSectionBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout comments) {
        this.rootView = rootView;
        this.comments = comments;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewPostCommentSectionBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.comments;
            LinearLayout comments = ViewBindings.findChildViewById(rootView, id);
            if (comments == null) {
                break missingId;
            }
            // Only comments is looked up; the root needs no lookup because it is the view handed
            // in.
            return new ViewPostCommentSectionBinding((LinearLayout) rootView, comments);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
