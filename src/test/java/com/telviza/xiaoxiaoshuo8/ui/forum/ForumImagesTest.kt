package com.telviza.xiaoxiaoshuo8.ui.forum

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.App
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.net.ReqOptions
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
import org.robolectric.annotation.GraphicsMode
import stubs.ForumStub

/** Images a thread shows come from the forum stand-in: the post's thumbnails and its author's avatar. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ForumImagesTest {
    private lateinit var forum: ForumStub
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun login() {
        forum = ForumStub.start(0)
        System.setProperty("forum.origin", forum.origin())
        val repo = app.container.forumRepository
        runBlocking {
            val challenge = repo.loginChallenge()
            repo.login("alice", "alice123", challenge, forum.captcha(challenge.seccodeHash!!), "", "")
        }
    }

    @After
    fun stop() {
        System.clearProperty("forum.origin")
        forum.stop()
    }

    private fun bitmapOf(view: ImageView?): Bitmap? = (view?.drawable as? BitmapDrawable)?.bitmap

    /** The stand-in's own bytes for [url] (fetched in the app's session), decoded. */
    private fun served(url: String): Bitmap =
        app.container.http.get(url, ReqOptions()).body.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    @Test
    fun postThumbnailAndAvatarShowTheStandInsImages() {
        val activity = Robolectric.buildActivity(ThreadActivity::class.java, ThreadActivity.intent(app, "2", "")).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        var row: View? = null
        val deadline = System.currentTimeMillis() + 15_000
        while (bitmapOf(row?.findViewById<LinearLayout>(R.id.images)?.getChildAt(0) as? ImageView) == null ||
            bitmapOf(row?.findViewById(R.id.avatar))?.width != 48
        ) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            recycler.measure(0, 0)
            recycler.layout(0, 0, 1080, 4000)
            row = (0 until recycler.childCount).map { recycler.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.author)?.text?.toString() == "alice" }
        }
        val thumb = bitmapOf(row!!.findViewById<LinearLayout>(R.id.images).getChildAt(0) as ImageView)!!
        val attachment = served("${forum.origin()}/forum.php?mod=attachment&aid=11")
        assertEquals(attachment.getPixel(0, 0), thumb.getPixel(0, 0))
        val avatar = bitmapOf(row!!.findViewById(R.id.avatar))!!
        assertEquals(served("${forum.origin()}/uc_server/avatar.php?uid=2&size=middle").getPixel(0, 0), avatar.getPixel(0, 0))
    }
}
