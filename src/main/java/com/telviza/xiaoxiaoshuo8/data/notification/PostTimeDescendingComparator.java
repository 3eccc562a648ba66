/*
 * Sorts StatusBarNotification objects newest first by passing the second argument's post time
 * before the first to compareValues, which reverses ascending order.
 */
package com.telviza.xiaoxiaoshuo8.data.notification;

import android.service.notification.StatusBarNotification;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Orders notifications newest first. */
public final class PostTimeDescendingComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(Long.valueOf(((StatusBarNotification) obj2).getPostTime()), Long.valueOf(((StatusBarNotification) obj).getPostTime()));
    }
}
