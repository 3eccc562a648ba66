/*
 * Runs the background job that syncs message notifications, doing the sync on the IO dispatcher
 * and then reporting back to the job scheduler from the main thread. At most one sync runs at a
 * time: each start or stop cancels the coroutine tracked in `running`. When publishing is
 * disabled, the job cancels its own scheduled entry and does no work.
 */
package com.telviza.xiaoxiaoshuo8.data.notification

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import com.telviza.xiaoxiaoshuo8.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessageNotificationJobService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var running: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // A new start replaces any sync still in flight, so two runs never overlap.
        running?.cancel()
        running = null
        val container = App.container(this)
        if (!container.notificationPublisher.isEnabled) {
            applicationContext.getSystemService(JobScheduler::class.java)?.cancel(2020438887)
            // Returning false tells the scheduler no work is pending, so `jobFinished` must not be
            // called on this path.
            return false
        }
        running = scope.launch {
            val useful = withContext(Dispatchers.IO) {
                runNotificationSync(container.notifications, container.notificationPublisher)
            }
            // `running` is cleared before `jobFinished` so a later start does not cancel a
            // coroutine that has already finished.
            running = null
            // The sync result goes in as the reschedule request, so a true result asks the
            // scheduler to retry this job.
            jobFinished(params, useful)
            if (!container.forumRepository.isLoggedIn) container.updateNotificationSchedule()
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running?.cancel()
        running = null
        // The job asks to be rescheduled after an interruption only while publishing is still
        // enabled.
        return App.container(this).notificationPublisher.isEnabled
    }

    override fun onDestroy() {
        // Cancelling the scope when the service is destroyed stops any pending sync.
        scope.cancel()
        super.onDestroy()
    }
}
