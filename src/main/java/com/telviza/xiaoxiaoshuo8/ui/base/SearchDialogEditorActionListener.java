package com.telviza.xiaoxiaoshuo8.ui.base;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import coil.memory.RealStrongMemoryCache;
import coil.util.DrawableUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Makes the keyboard search key submit through the same call that the kind-1 positive button uses.
 */
public final class SearchDialogEditorActionListener implements TextView.OnEditorActionListener {

    public final int maxPage;
    public final AlertDialog dialog;
    public final AppCompatActivity activity;
    public final RealStrongMemoryCache cache;
    public final Function1<Integer, Unit> function;

    public SearchDialogEditorActionListener(int maxPage, AlertDialog dialog, AppCompatActivity activity, RealStrongMemoryCache cache, Function1<Integer, Unit> function) {
        this.cache = cache;
        this.function = function;
        this.dialog = dialog;
        this.activity = activity;
        this.maxPage = maxPage;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only IME_ACTION_SEARCH is consumed. Returning false for other actions and key events
        // leaves them to default editor handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            DrawableUtils.showSearchDialog$lambda$2$submit(maxPage, dialog, activity, cache, function);
            return true;
        }
        return false;
    }
}
