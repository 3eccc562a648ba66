/*
 * When the page-jump dialog appears, puts a PageJumpOnClickListener on its positive button, built
 * with the same mode, maxPage, dialog, context, payload and callback as this listener. This has to
 * happen on show because the button is created when the dialog is first shown. Setting the
 * listener directly on the button view also bypasses AlertDialog's automatic dismiss, so invalid
 * input can keep the dialog open. Kind 1 also wires an editor-action listener and focus onto a
 * text field.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import coil.memory.RealStrongMemoryCache;

import com.telviza.xiaoxiaoshuo8.ui.base.SearchDialogEditorActionListener;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PageJumpOnShowListener implements DialogInterface.OnShowListener {

    public final int kind;
    public final int maxPage;
    public final Context context;
    public final AlertDialog dialog;
    /**
     * Uses the same mode split as the click listener: an EditText for kind 0 and a
     * RealStrongMemoryCache for kind 1.
     */
    public final Object payload;
    public final Function1<Integer, Unit> function;

    public PageJumpOnShowListener(int maxPage, Context context, EditText input, AlertDialog dialog, Function1<Integer, Unit> function) {
        this.kind = 0;
        this.dialog = dialog;
        this.payload = input;
        this.maxPage = maxPage;
        this.context = context;
        this.function = function;
    }

    public PageJumpOnShowListener(int maxPage, AlertDialog dialog, AppCompatActivity activity, RealStrongMemoryCache cache, Function1<Integer, Unit> function) {
        this.kind = 1;
        this.dialog = dialog;
        this.payload = cache;
        this.maxPage = maxPage;
        this.context = activity;
        this.function = function;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                dialog.mAlert.mButtonPositive.setOnClickListener(
                        new PageJumpOnClickListener(maxPage, context, (EditText) payload, dialog, function));
                break;

            default:
                // Besides the click handler, the TextInputEditText held in the cache's
                // weakMemoryCache field gets a SearchDialogEditorActionListener and then requests
                // focus.
                dialog.mAlert.mButtonPositive.setOnClickListener(
                        new PageJumpOnClickListener(maxPage, dialog, (AppCompatActivity) context, (RealStrongMemoryCache) payload, function));
                ((TextInputEditText) ((RealStrongMemoryCache) payload).weakMemoryCache)
                        .setOnEditorActionListener(
                                new SearchDialogEditorActionListener(maxPage, dialog, (AppCompatActivity) context, (RealStrongMemoryCache) payload, function));
                ((TextInputEditText) ((RealStrongMemoryCache) payload).weakMemoryCache)
                        .requestFocus();
                break;
        }
    }
}
