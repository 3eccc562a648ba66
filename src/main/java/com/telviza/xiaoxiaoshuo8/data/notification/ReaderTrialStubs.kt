package com.telviza.xiaoxiaoshuo8.data.notification

// Trial-only stand-ins for the reader helper's private compile checks; listed in the exclusion list.
class MessageNotificationPublisher(context: android.content.Context, private val canPublish: () -> Boolean) {
    val isEnabled: Boolean get() = false
    fun publish(events: List<MessageNotificationEvent>): Boolean = false
}
class MessageNotificationJobService : android.app.job.JobService() {
    override fun onStartJob(params: android.app.job.JobParameters?) = false
    override fun onStopJob(params: android.app.job.JobParameters?) = false
}
class ShelfUpdateJobService : android.app.job.JobService() {
    override fun onStartJob(params: android.app.job.JobParameters?) = false
    override fun onStopJob(params: android.app.job.JobParameters?) = false
}
