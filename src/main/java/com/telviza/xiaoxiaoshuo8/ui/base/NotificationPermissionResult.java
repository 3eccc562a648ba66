/*
 * Handles the notification permission result by refreshing the notification schedule, syncing
 * immediately only when permission was granted, and then running the caller's follow-up.
 */
package com.telviza.xiaoxiaoshuo8.ui.base;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;
import com.telviza.xiaoxiaoshuo8.App;
import kotlin.jvm.functions.Function0;

/**
 * Result of the notification-permission prompt; payload is the Function0 to run afterwards.
 */
public final class NotificationPermissionResult implements ActivityResultCallback<Boolean> {
    public final AppCompatActivity activity;
    public final Object payload;

    public NotificationPermissionResult(AppCompatActivity activity, Object payload) {
        this.activity = activity;
        this.payload = payload;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Boolean bool) {
        boolean granted = bool.booleanValue();
        // The schedule is refreshed whether or not permission was granted, and always before the
        // follow-up runs.
        ExtKt.container(this.activity).updateNotificationSchedule();
        if (granted) {
            ((App) this.activity.getApplication()).syncNotificationsNow(true);
        }
        ((Function0) this.payload).invoke();
    }
}
