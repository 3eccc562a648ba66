package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;

/**
 * Holds the announcement carousel's views, merged into the carousel itself: the page list and the
 * page indicator.
 */
public final class ViewForumAnnouncementsBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final TextView pageIndicator;
    @NonNull
    public final RecyclerView pager;

    public ViewForumAnnouncementsBinding(@NonNull View rootView, @NonNull RecyclerView pager, @NonNull TextView pageIndicator) {
        this.rootView = rootView;
        this.pager = pager;
        this.pageIndicator = pageIndicator;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    /**
     * The layout's root is a merge tag, so its views are added to parent at once.
     */
    @NonNull
    public static ViewForumAnnouncementsBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        inflater.inflate(R.layout.view_forum_announcements, parent);
        return bind(parent);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ViewForumAnnouncementsBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.pager;
            RecyclerView pager = ViewBindings.findChildViewById(rootView, id);
            if (pager == null) {
                break missingId;
            }

            id = R.id.page_indicator;
            TextView pageIndicator = ViewBindings.findChildViewById(rootView, id);
            if (pageIndicator == null) {
                break missingId;
            }

            return new ViewForumAnnouncementsBinding(rootView, pager, pageIndicator);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
