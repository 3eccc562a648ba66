package com.telviza.xiaoxiaoshuo8.data.notification

import android.app.NotificationManager
import com.telviza.xiaoxiaoshuo8.App
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ForumStub

@RunWith(RobolectricTestRunner::class)
class MessageNotificationSyncTest {
    @Test
    fun newNoticesAndPmsRaiseNotifications() = runBlocking {
        val stub = ForumStub.start(0)
        System.setProperty("forum.origin", stub.origin())
        try {
            val app = RuntimeEnvironment.getApplication() as App
            val container = app.container
            val repo = container.forumRepository
            val challenge = repo.loginChallenge()
            repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
            // The first run only records what is already there.
            assertEquals(0, container.notifications.run(container.notificationPublisher::publish).size)
            stub.sendPm("3", "2", "在吗？")
            stub.reply("3", "2", "第四章出了")
            val events = container.notifications.run(container.notificationPublisher::publish)
            assertEquals(setOf(MessageNotificationType.Notice, MessageNotificationType.PrivateMessage), events.map { it.type }.toSet())
            // Two messages and their group summary.
            assertEquals(3, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        } finally {
            stub.stop()
        }
    }
}
