/*
 * inflate builds one carousel page from item_forum_announcement and passes its root to bind. bind
 * finds the title and then the date view by ID and returns a binding with the root cast to
 * LinearLayout. If either ID is absent, bind throws with that ID's resource name, so a returned
 * binding always has both text views set.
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
 * Holds one page of the announcement carousel: the announcement's title and date.
 */
public final class ItemForumAnnouncementBinding {
    /**
     * bind casts to LinearLayout, so the layout's top element must be one.
     */
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final TextView date;
    @NonNull
    public final TextView title;

    public ItemForumAnnouncementBinding(@NonNull LinearLayout rootView, @NonNull TextView title, @NonNull TextView date) {
        this.rootView = rootView;
        this.title = title;
        this.date = date;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemForumAnnouncementBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false still gives the root layout params suited to it; attaching
        // calls addView on parent, so true requires a non-null parent.
        View root = inflater.inflate(R.layout.item_forum_announcement, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ItemForumAnnouncementBinding bind(@NonNull View rootView) {
        // Assigned before each lookup so that a break leaves the absent view's ID in place.
        int id;
        missingId: {
            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.date;
            TextView date = ViewBindings.findChildViewById(rootView, id);
            if (date == null) {
                break missingId;
            }

            // Both views were found; the constructor takes title before date, the same order bind
            // looks them up.
            return new ItemForumAnnouncementBinding((LinearLayout) rootView, title, date);
        }
        // Builds the message from the entry name rather than the raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
