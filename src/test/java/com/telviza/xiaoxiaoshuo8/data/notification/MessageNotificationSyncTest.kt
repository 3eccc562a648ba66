package com.telviza.xiaoxiaoshuo8.data.notification

import com.telviza.xiaoxiaoshuo8.data.forumRepository
import com.telviza.xiaoxiaoshuo8.data.local.PrefsCookieStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ForumStub

@RunWith(RobolectricTestRunner::class)
class MessageNotificationSyncTest {
    @Test
    fun newNoticesAndPmsRaiseNotifications() = runBlocking {
        val stub = ForumStub.start(0)
        System.setProperty("forum.origin", stub.origin())
        try {
            val repo = forumRepository()
            val sync = MessageNotificationSync(repo, PrefsCookieStore(RuntimeEnvironment.getApplication(), 2))
            val published = mutableListOf<MessageNotificationEvent>()
            val publish = { events: List<MessageNotificationEvent> -> published += events; true }
            val challenge = repo.loginChallenge()
            repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
            // The first run only records what is already there.
            sync.run(publish)
            assertEquals(0, published.size)
            stub.sendPm("3", "2", "在吗？")
            stub.reply("3", "2", "第四章出了")
            sync.run(publish)
            assertEquals(listOf(MessageNotificationType.Notice, MessageNotificationType.PrivateMessage), published.map { it.type })
            assertEquals("在吗？", published.last().body)
            // Nothing new: nothing published again.
            sync.run(publish)
            assertEquals(2, published.size)
        } finally {
            stub.stop()
        }
    }
}
