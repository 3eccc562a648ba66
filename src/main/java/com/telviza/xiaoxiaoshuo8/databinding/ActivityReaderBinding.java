/*
 * Wraps the reader layout by inflating it, finding its thirteen child views by ID, and keeping
 * them in final fields so callers reach each view without repeated lookups. Both inflate overloads
 * end in bind. bind either returns a binding with every field filled or throws a
 * NullPointerException naming the first absent ID. The root must be a FrameLayout, because bind
 * casts it once all lookups succeed.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.telviza.xiaoxiaoshuo8.R;
import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderPageView;

/**
 * Holds the reader screen: the page view or paragraph list, the top and bottom bars, progress and error text.
 */
public final class ActivityReaderBinding {
    @NonNull
    public final FrameLayout rootView;
    @NonNull
    public final ReaderPageView pageView;
    @NonNull
    public final RecyclerView scrollView;
    @NonNull
    public final ProgressBar progress;
    @NonNull
    public final TextView errorText;
    @NonNull
    public final LinearLayout topBar;
    @NonNull
    public final TextView btnBack;
    @NonNull
    public final TextView bookTitle;
    @NonNull
    public final TextView btnCatalog;
    @NonNull
    public final TextView btnSearch;
    @NonNull
    public final LinearLayout bottomBar;
    @NonNull
    public final TextView btnPrev;
    @NonNull
    public final TextView btnSettings;
    @NonNull
    public final TextView btnNext;

    public ActivityReaderBinding(@NonNull FrameLayout rootView, @NonNull ReaderPageView pageView, @NonNull RecyclerView scrollView, @NonNull ProgressBar progress, @NonNull TextView errorText, @NonNull LinearLayout topBar, @NonNull TextView btnBack, @NonNull TextView bookTitle, @NonNull TextView btnCatalog, @NonNull TextView btnSearch, @NonNull LinearLayout bottomBar, @NonNull TextView btnPrev, @NonNull TextView btnSettings, @NonNull TextView btnNext) {
        this.rootView = rootView;
        this.pageView = pageView;
        this.scrollView = scrollView;
        this.progress = progress;
        this.errorText = errorText;
        this.topBar = topBar;
        this.btnBack = btnBack;
        this.bookTitle = bookTitle;
        this.btnCatalog = btnCatalog;
        this.btnSearch = btnSearch;
        this.bottomBar = bottomBar;
        this.btnPrev = btnPrev;
        this.btnSettings = btnSettings;
        this.btnNext = btnNext;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater cannot turn the root element's layout_ attributes into
        // layout params, so they stay unapplied until the view is added to a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build layout params from parent
        // without adding the view, so the add below happens only when asked.
        View root = inflater.inflate(R.layout.activity_reader, parent, false);
        // When attachToParent is true, parent must be non-null, or the addView call throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks every view up under root; the first one missing is named in the exception.
     */
    @NonNull
    public static ActivityReaderBinding bind(@NonNull View rootView) {
        // id is set before every lookup, so after a break it still holds the ID that failed. For
        // example, if page_view and scroll_view are found but progress is not, the break leaves id
        // at R.id.progress and the message names that resource.
        int id;
        missingId: {
            id = R.id.page_view;
            ReaderPageView pageView = ViewBindings.findChildViewById(rootView, id);
            if (pageView == null) {
                break missingId;
            }

            id = R.id.scroll_view;
            RecyclerView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.error_text;
            TextView errorText = ViewBindings.findChildViewById(rootView, id);
            if (errorText == null) {
                break missingId;
            }

            id = R.id.top_bar;
            LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
            if (topBar == null) {
                break missingId;
            }

            id = R.id.btn_back;
            TextView btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.book_title;
            TextView bookTitle = ViewBindings.findChildViewById(rootView, id);
            if (bookTitle == null) {
                break missingId;
            }

            id = R.id.btn_catalog;
            TextView btnCatalog = ViewBindings.findChildViewById(rootView, id);
            if (btnCatalog == null) {
                break missingId;
            }

            id = R.id.btn_search;
            TextView btnSearch = ViewBindings.findChildViewById(rootView, id);
            if (btnSearch == null) {
                break missingId;
            }

            id = R.id.bottom_bar;
            LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
            if (bottomBar == null) {
                break missingId;
            }

            id = R.id.btn_prev;
            TextView btnPrev = ViewBindings.findChildViewById(rootView, id);
            if (btnPrev == null) {
                break missingId;
            }

            id = R.id.btn_settings;
            TextView btnSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnSettings == null) {
                break missingId;
            }

            id = R.id.btn_next;
            TextView btnNext = ViewBindings.findChildViewById(rootView, id);
            if (btnNext == null) {
                break missingId;
            }

            // The cast runs only after all thirteen lookups succeed, so a root that is not a
            // FrameLayout throws ClassCastException here instead of the missing-view exception.
            return new ActivityReaderBinding((FrameLayout) rootView, pageView, scrollView, progress, errorText, topBar, btnBack, bookTitle, btnCatalog, btnSearch, bottomBar, btnPrev, btnSettings, btnNext);
        }
        // The local reuses the label's name, which Java allows because labels and variables live
        // in separate namespaces. getResourceName turns the numeric ID into readable text for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
