package com.telviza.xiaoxiaoshuo8.ui.base;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Makes the keyboard search key submit through the same call that the dialog's positive button uses.
 */
public final class SearchDialogEditorActionListener implements TextView.OnEditorActionListener {

    public final AlertDialog dialog;

    public SearchDialogEditorActionListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only IME_ACTION_SEARCH is consumed. Returning false for other actions and key events
        // leaves them to default editor handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return true;
        }
        return false;
    }
}
