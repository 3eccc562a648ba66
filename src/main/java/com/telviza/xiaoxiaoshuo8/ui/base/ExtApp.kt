/*
 * Context helpers that need the application container: two ways to reach AppContainer, and the
 * scheduling of the periodic message-notification job.
 */
@file:JvmName("ExtKt")
@file:JvmMultifileClass

package com.telviza.xiaoxiaoshuo8.ui.base

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.telviza.xiaoxiaoshuo8.App
import com.telviza.xiaoxiaoshuo8.AppContainer
import com.telviza.xiaoxiaoshuo8.data.notification.MessageNotificationJobService

// The parts of ExtKt that need the application and its container.

fun Context.container(): AppContainer = App.container(this)

/**
 * Without a different JvmName, this would clash with the extension above, which compiles to the
 * same static container(Context) signature in ExtKt.
 */
@JvmName("containerOf")
fun container(context: Context): AppContainer = App.container(context)

/** 排消息通知的后台同步（已排着则不动）。 */
fun Context.schedule() {
    val scheduler = getSystemService(JobScheduler::class.java) ?: return
    // A job already pending under MESSAGE_JOB_ID is left alone, so repeated calls do not replace
    // it or restart its period.
    if (scheduler.getPendingJob(AppContainer.MESSAGE_JOB_ID) != null) return
    // The job runs every 15 × 60 × 1000 = 900,000 ms whenever any network is available.
    scheduler.schedule(
        JobInfo.Builder(AppContainer.MESSAGE_JOB_ID, ComponentName(this, MessageNotificationJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15L * 60 * 1000)
            .build(),
    )
}
