package com.telviza.xiaoxiaoshuo8.data.notification;

/** Whether the user has let us post notifications. */
public final class NotificationPermission {
    /**
     * This is the single shared instance; the class declares no other fields or methods.
     */
    public static final NotificationPermission INSTANCE = new NotificationPermission();

}
