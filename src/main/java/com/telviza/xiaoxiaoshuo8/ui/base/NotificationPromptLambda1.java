package com.telviza.xiaoxiaoshuo8.ui.base;

import android.view.MenuItem;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import com.telviza.xiaoxiaoshuo8.App;
import com.telviza.xiaoxiaoshuo8.ui.forum.DownloadEntry;
import com.telviza.xiaoxiaoshuo8.ui.forum.DownloadHistoryActivity;
import java.util.Collections;
import kotlin.jvm.functions.Function0;

/**
 * payload is a Function0 for the permission result and a DownloadEntry for menu clicks; for menu
 * clicks, activity must be a DownloadHistoryActivity.
 */
public final class NotificationPromptLambda1 implements ActivityResultCallback<Boolean>, PopupMenu.OnMenuItemClickListener {
    public final AppCompatActivity activity;
    public final Object payload;

    public NotificationPromptLambda1(AppCompatActivity activity, Object payload) {
        this.activity = activity;
        this.payload = payload;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Boolean bool) {
        boolean granted = bool.booleanValue();
        // The schedule is updated whether or not permission was granted, and payload is invoked in
        // both cases; a null result throws when unboxed.
        ExtKt.container(this.activity).updateNotificationSchedule();
        if (granted) {
            ((App) this.activity.getApplication()).syncNotificationsNow(true);
        }
        ((Function0) this.payload).invoke();
    }

    @Override // androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        DownloadHistoryActivity act = (DownloadHistoryActivity) this.activity;
        DownloadEntry entry = (DownloadEntry) this.payload;
        // Ids 1 to 4 must match the ids given when the menu was built; any other id returns false
        // as not handled.
        switch (menuItem.getItemId()) {
            case 1:
                act.open(entry, false);
                return true;
            case 2:
                act.open(entry, true);
                return true;
            case 3:
                act.details(entry);
                return true;
            case 4:
                act.confirmRemove(Collections.singletonList(entry.getRecord()), false);
                return true;
            default:
                return false;
        }
    }
}
