/*
 * Builds the app's dependency container at startup, installs a crash-recording handler, schedules
 * or cancels background jobs and clears stale draft attachments off the main thread. A count of
 * started activities detects moves between foreground and background. The notification poller
 * starts when the first activity starts and stops when the last one stops. syncNotificationsNow
 * serializes foreground syncs, folding overlapping requests into at most one extra pass. Other
 * components reach the container through the companion accessor.
 */
package com.telviza.xiaoxiaoshuo8

import android.app.Activity
import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.os.Bundle
import com.telviza.xiaoxiaoshuo8.core.DebugLog
import com.telviza.xiaoxiaoshuo8.data.local.applyNightMode
import com.telviza.xiaoxiaoshuo8.data.notification.ForegroundNotificationPoller
import com.telviza.xiaoxiaoshuo8.ui.base.schedule
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.DraftAttachmentCleaner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class App : Application() {

    lateinit var container: AppContainer
        private set

    /**
     * SupervisorJob keeps one failed coroutine here from cancelling the others.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var startedActivities = 0
    /**
     * Set when the last activity stopped for a configuration change, so the next start continues
     * the session instead of counting as a fresh return to the foreground.
     */
    private var changingConfigurations = false

    private var foregroundSyncJob: Job? = null
    private var repeatForegroundSync = false

    /**
     * Lazy, so it is only built from activity callbacks, after onCreate has assigned container.
     */
    private val foregroundNotificationPoller: ForegroundNotificationPoller by lazy {
        ForegroundNotificationPoller(
            appScope,
            {
                // Polling is allowed while logged in, or while the account is still unconfirmed.
                container.forumRepository.run { isLoggedIn() || !accountConfirmed }
            },
            { syncNotificationsNow(repeatIfRunning = false) },
        )
    }

    override fun onCreate() {
        super.onCreate()
        // Set up the debug log directory and crash handler before anything else runs.
        val logDir = File(applicationContext.filesDir, "logs")
        if (!logDir.exists()) logDir.mkdirs()
        DebugLog.logDir = logDir
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The crash is recorded synchronously before the process dies, then passed on to the
        // previous handler so normal crash handling still runs. A failure while recording is
        // swallowed so it cannot replace the original throwable.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                DebugLog.recordCrashSync(thread, throwable)
            } catch (_: Throwable) {
            }
            defaultHandler?.uncaughtException(thread, throwable)
        }
        DebugLog.logDir?.let { dir ->
            DebugLog.executor.execute { DebugLog.pruneOldLogs(dir) }
        }
        container = AppContainer(this)
        if (container.notificationPublisher.isEnabled) {
            schedule()
        } else {
            // With notifications disabled, any job registered under this id is cancelled.
            applicationContext.getSystemService(JobScheduler::class.java)
                ?.cancel(2020438887)
        }
        container.updateBookUpdateSchedule()
        applyNightMode(container.appPrefs.nightMode.value)
        appScope.launch {
            runCatching {
                // Draft preference values that are not strings become entries with a null value.
                val result = DraftAttachmentCleaner.clean(
                    File(filesDir, "editor-attachments"),
                    getSharedPreferences("post_drafts", MODE_PRIVATE).all.map { (k, v) ->
                        DraftAttachmentCleaner.DraftEntry(k, v as? String)
                    },
                )
                when (result) {
                    is DraftAttachmentCleaner.Result.Aborted ->
                        DebugLog.w("App", "Draft attachment cleanup skipped: malformed ${result.malformedKey}", null)
                    is DraftAttachmentCleaner.Result.Cleaned -> Unit
                }
            }.onFailure { DebugLog.w("App", "Draft attachment cleanup failed", it) }
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

            override fun onActivityStarted(activity: Activity) {
                // Post-increment: the first started activity sees 0 and enters, leaving the count
                // at 1. A second activity sees 1 and skips.
                if (startedActivities++ == 0) {
                    // The flag tells the poller whether this is a real return to the foreground or
                    // a restart after rotation.
                    foregroundNotificationPoller.start(!changingConfigurations)
                    if (!changingConfigurations && container.bookUpdatesSchedulable()) {
                        appScope.launch {
                            runCatching {
                                container.bookUpdates.runIfStale()
                            }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it
                                DebugLog.w("BookUpdates", "Foreground shelf-update check failed", it)
                            }
                        }
                    }
                }
                changingConfigurations = false
            }

            override fun onActivityResumed(activity: Activity) = Unit

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivityStopped(activity: Activity) {
                // Recorded before decrementing so the next onActivityStarted can tell a rotation
                // apart from leaving the app.
                changingConfigurations = activity.isChangingConfigurations
                // Clamped so a stop without a matching start cannot drive the count negative.
                startedActivities = (startedActivities - 1).coerceAtLeast(0)
                if (startedActivities == 0) foregroundNotificationPoller.stop()
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    @Synchronized
    fun syncNotificationsNow(repeatIfRunning: Boolean = true) {
        // If a sync is already running, a repeatable request only sets the flag, and the running
        // loop makes one more pass. Three quick calls therefore produce two passes, not three
        // jobs.
        foregroundSyncJob?.takeIf { it.isActive }?.let {
            if (repeatIfRunning) repeatForegroundSync = true
            return
        }
        repeatForegroundSync = false
        foregroundSyncJob = appScope.launch {
            do {
                runCatching {
                    container.notifications.run(container.notificationPublisher::publish)
                    container.updateNotificationSchedule()
                }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it
                    DebugLog.w("MessageNotifications", "Foreground sync failed", it)
                }
                // Locks the same monitor as the @Synchronized method, so deciding to stop and
                // clearing the job happen atomically. A request that arrives afterwards launches a
                // new job instead of setting a flag that no loop reads.
                val repeat = synchronized(this@App) {
                    if (repeatForegroundSync) {
                        repeatForegroundSync = false
                        true
                    } else {
                        foregroundSyncJob = null
                        false
                    }
                }
            } while (repeat)
        }
    }

    companion object {
        /**
         * The cast assumes the application class is App.
         */
        fun container(context: Context): AppContainer = (context.applicationContext as App).container
    }
}
