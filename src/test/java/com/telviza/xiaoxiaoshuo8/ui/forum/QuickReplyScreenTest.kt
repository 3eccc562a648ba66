package com.telviza.xiaoxiaoshuo8.ui.forum

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.container
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ForumStub

/** The thread's quick reply: its image and attachment buttons and its keyboard insets, against the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class QuickReplyScreenTest {
    private lateinit var stub: ForumStub
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun login() {
        stub = ForumStub.start(0)
        System.setProperty("forum.origin", stub.origin())
        val repo = app.container().forumRepository
        runBlocking {
            val challenge = repo.loginChallenge()
            repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
        }
    }

    @After
    fun stop() {
        System.clearProperty("forum.origin")
        stub.stop()
    }

    @Test
    fun imageButtonPicksImagesAndAttachButtonUploadsTheFile() {
        val activity = Robolectric.buildActivity(ThreadActivity::class.java, ThreadActivity.intent(app, "2", "")).setup().get()
        activity.findViewById<View>(R.id.quick_image).performClick()
        assertEquals("image/*", shadowOf(activity).nextStartedActivityForResult.intent.type)

        activity.findViewById<View>(R.id.quick_attach).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "*/*", picker.action to picker.type)
        val file = Uri.parse("content://picked/notes")
        shadowOf(app.contentResolver).registerInputStream(file, "quick reply attachment".byteInputStream())
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
        val deadline = System.currentTimeMillis() + 10_000
        while (activity.quickViewModel.state.value.attachments.isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "timed out: ${activity.quickViewModel.state.value.uploads}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals("attachment.bin", activity.quickViewModel.state.value.attachments.single().filename)
    }

    @Test
    fun keyboardInsetsPadTheThreadScreen() {
        val activity = Robolectric.buildActivity(ThreadActivity::class.java, ThreadActivity.intent(app, "2", "")).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 40))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build()
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        assertEquals(24 to 300, root.paddingTop to root.paddingBottom)
    }
}
