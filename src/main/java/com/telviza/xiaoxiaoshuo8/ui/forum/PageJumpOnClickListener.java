/*
 * Click handler for the positive button of a dialog that accepts a page number. Its mode is fixed
 * by the constructor used. In kind 0 it reads the number from an EditText, checks that it lies
 * from 1 to maxPage, then passes it to the callback and dismisses the dialog. In kind 1 it passes
 * maxPage, the dialog, the activity, the cache and the callback to a DrawableUtils helper.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import coil.memory.RealStrongMemoryCache;
import coil.util.DrawableUtils;

import com.telviza.xiaoxiaoshuo8.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlin.text.StringsKt__StringNumberConversionsKt;

public final class PageJumpOnClickListener implements View.OnClickListener {

    public final int kind;
    public final int maxPage;
    public final Context context;
    public final AlertDialog dialog;
    /**
     * Holds the EditText in kind 0 and the RealStrongMemoryCache in kind 1; onClick casts it back
     * according to kind.
     */
    public final Object payload;
    public final Function1<Integer, Unit> function;

    public PageJumpOnClickListener(int maxPage, Context context, EditText input, AlertDialog dialog, Function1<Integer, Unit> function) {
        this.kind = 0;
        this.payload = input;
        this.maxPage = maxPage;
        this.context = context;
        this.function = function;
        this.dialog = dialog;
    }

    public PageJumpOnClickListener(int maxPage, AlertDialog dialog, AppCompatActivity activity, RealStrongMemoryCache cache, Function1<Integer, Unit> function) {
        this.kind = 1;
        this.payload = cache;
        this.function = function;
        this.dialog = dialog;
        this.context = activity;
        this.maxPage = maxPage;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                EditText inputField = (EditText) payload;
                // The text is trimmed before parsing, so " 3 " becomes 3. With maxPage 5, inputs
                // such as "0", "6" or "abc" fail the number or range check.
                String inputText = StringsKt.trim(inputField.getText()
                        .toString()).toString();
                Integer page = StringsKt__StringNumberConversionsKt.toIntOrNull(inputText);
                if (page == null || page.intValue() < 1 || page.intValue() > maxPage) {
                    inputField.setError(context.getString(R.string.forum_invalid_number));
                    // On bad input the error shows on the field, and the dialog stays open for
                    // another try.
                    return;
                }
                function.invoke(page);
                dialog.dismiss();
                break;

            default:
                DrawableUtils.showSearchDialog$lambda$2$submit(maxPage, dialog, (AppCompatActivity) context, (RealStrongMemoryCache) payload, function);
                break;
        }
    }
}
