/*
 * Binds a private-message conversation screen under a LinearLayout root. Its single inflate both
 * inflates without a parent and does the lookups, so there is no separate bind method. The five
 * views are checked in order, and inflate throws, naming the first one missing, before any binding
 * is built.
 */
package com.telviza.xiaoxiaoshuo8.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import com.telviza.xiaoxiaoshuo8.R;
import com.telviza.xiaoxiaoshuo8.ui.base.StateView;

/**
 * Binding for a private-message conversation: toolbar, message list, state and the send bar.
 */
public final class ActivityPmDetailBinding {
    /**
     * The root is private and reached through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final EditText input;
    @NonNull
    public final RecyclerView recycler;
    @NonNull
    public final MaterialButton send;
    @NonNull
    public final StateView state;
    @NonNull
    public final MaterialToolbar toolbar;

    /**
     * The constructor is private, so a binding exists only after inflate has found every view.
     */
    private ActivityPmDetailBinding(@NonNull LinearLayout rootView, @NonNull EditText input, @NonNull RecyclerView recycler, @NonNull MaterialButton send, @NonNull StateView state, @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.input = input;
        this.recycler = recycler;
        this.send = send;
        this.state = state;
        this.toolbar = toolbar;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPmDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's own layout_ attributes are not turned into layout params.
        View root = inflater.inflate(R.layout.activity_pm_detail, null, false);
        int id;
        // In this labelled block, a failed lookup breaks out with id still set to the view that
        // was not found.
        missingId: {
            // The order input, recycler, send, state, toolbar decides which view is named when
            // several are missing.
            id = R.id.input;
            EditText input = ViewBindings.findChildViewById(root, id);
            if (input == null) {
                break missingId;
            }
            id = R.id.recycler;
            RecyclerView recycler = ViewBindings.findChildViewById(root, id);
            if (recycler == null) {
                break missingId;
            }
            id = R.id.send;
            MaterialButton send = ViewBindings.findChildViewById(root, id);
            if (send == null) {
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
            // This is reached only when every lookup succeeded; the cast requires the root to be a
            // LinearLayout.
            return new ActivityPmDetailBinding((LinearLayout) root, input, recycler, send, state, toolbar);
        }
        // The numeric id is turned into its resource name, so the exception message names the
        // missing view.
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
