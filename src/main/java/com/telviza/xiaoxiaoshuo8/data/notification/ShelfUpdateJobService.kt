/*
 * Runs the bookshelf update sync as a scheduled platform job. Each start cancels any earlier run
 * and launches a coroutine that does the sync on the IO dispatcher. It then reports completion
 * with the sync's retry flag. All coroutines share one scope that is cancelled when the service is
 * destroyed.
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

class ShelfUpdateJobService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var running: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        running?.cancel()
        running = null
        val container = App.container(this)
        // When updates can no longer be scheduled, the job cancels its own schedule and returns
        // false, so the system treats it as already finished.
        if (!container.bookUpdatesSchedulable()) {
            // Shelf update job id
            applicationContext.getSystemService(JobScheduler::class.java)?.cancel(1651537255)
            return false
        }
        val job =
            scope.launch {
                val retry = withContext(Dispatchers.IO) { runBookUpdateSync(container.bookUpdates) }
                // The field is cleared before jobFinished so that a later stop or start does not
                // cancel a run that has already finished.
                running = null
                jobFinished(params, retry)
            }
        running = job
        // True tells the system work continues asynchronously until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running?.cancel()
        running = null
        // The return value asks the system to reschedule the stopped job, which happens only if
        // updates are still schedulable.
        return App.container(this).bookUpdatesSchedulable()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
