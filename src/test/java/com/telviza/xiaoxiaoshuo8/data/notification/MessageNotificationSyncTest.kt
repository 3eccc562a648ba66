/*
 * Runs the notification sync against a ForumStub server with alice logged in, and records each
 * batch of events before handing it to the app's notification publisher. The test checks three
 * runs: one that only records the existing state, one after a new PM and a reply, and one with
 * nothing new. The finally block stops the server even if an assertion fails.
 */
package com.telviza.xiaoxiaoshuo8.data.notification

import android.Manifest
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
            // Grants the notification permission so the publisher is allowed to post.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val repo = app.container.forumRepository
            val sync = app.container.notifications
            val published = mutableListOf<MessageNotificationEvent>()
            // Keeps every event in published, then passes the same batch to the real publisher so
            // the notification manager can be checked too.
            val publish = { events: List<MessageNotificationEvent> -> published += events; app.container.notificationPublisher.publish(events) }
            val challenge = repo.loginChallenge()
            repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
            // The first run only records what is already there.
            sync.run(publish)
            assertEquals(0, published.size)
            // One new PM and one new reply in alice's thread, both from uid "3".
            stub.sendPm("3", "2", "在吗？")
            stub.reply("3", "2", "第四章出了")
            sync.run(publish)
            // The notice comes before the PM, and the PM event's body is the message text.
            assertEquals(listOf(MessageNotificationType.Notice, MessageNotificationType.PrivateMessage), published.map { it.type })
            assertEquals("在吗？", published.last().body)
            // Two events: each posted, under one summary.
            assertEquals(3, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
            // Nothing new: nothing published again.
            sync.run(publish)
            assertEquals(2, published.size)
        } finally {
            stub.stop()
        }
    }
}
