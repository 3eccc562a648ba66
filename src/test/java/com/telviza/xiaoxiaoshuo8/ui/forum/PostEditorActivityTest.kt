package com.telviza.xiaoxiaoshuo8.ui.forum

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.ByteArrayOutputStream
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ItemForumAttachmentBinding
import com.telviza.xiaoxiaoshuo8.model.ForumAttachment
import com.telviza.xiaoxiaoshuo8.net.ReqOptions
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.io.File
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.PostEditorViewModel
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichBodyView
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.UploadStatus
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ForumStub

/** The post editor screen (a new thread, an image upload) and an attachment download, as the app joins them, against the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class PostEditorActivityTest {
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
            repo.refreshAccount()
        }
    }

    @After
    fun stop() {
        System.clearProperty("forum.origin")
        stub.stop()
    }

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun newThreadFromTheEditorScreen() {
        val intent = Intent(app, PostEditorActivity::class.java).putExtra("editor_mode", "thread").putExtra("fid", "2")
        val activity = Robolectric.buildActivity(PostEditorActivity::class.java, intent).setup().get()
        idleUntil { activity.findViewById<View>(R.id.btn_format).isEnabled }
        activity.findViewById<TextInputEditText>(R.id.subject).setText("屏幕上发的帖")
        activity.findViewById<RichBodyView>(R.id.message).setText("编辑器屏幕的正文")
        activity.findViewById<View>(R.id.btn_submit).performClick()
        idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val tid = shadowOf(activity).resultIntent.getStringExtra("tid")!!
        assertEquals("编辑器屏幕的正文", stub.posts(tid).single().message)
    }

    @Test
    fun imageAttachmentUploadsFromTheEditor() {
        val intent = Intent(app, PostEditorActivity::class.java).putExtra("editor_mode", "thread").putExtra("fid", "2")
        val activity = Robolectric.buildActivity(PostEditorActivity::class.java, intent).setup().get()
        idleUntil { activity.findViewById<View>(R.id.btn_attach).isEnabled }
        // The picker hands back a content uri: the app's own FileProvider serves the picked file.
        val png = File(app.filesDir, "editor-attachments/sketch.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.findViewById<View>(R.id.btn_attach).performClick()
        val source = ShadowDialog.getLatestDialog() as AlertDialog
        source.listView.performItemClick(null, 1, 1L)
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", png)))
        val editor = ViewModelProvider(activity)[PostEditorViewModel::class.java]
        idleUntil { editor.state.value.operation == null }
        assertEquals(UploadStatus.Uploaded, editor.state.value.uploads.single().status)
        val attachment = editor.state.value.attachments.single()
        assertTrue(attachment.isImage)
        val served = app.container().http.get("${stub.origin()}/forum.php?mod=attachment&aid=${attachment.aid}", ReqOptions())
        assertEquals("image/png", served.contentType)
        assertArrayEquals(png.readBytes(), served.body)
    }

    @Test
    fun downloadAnAttachmentToAFile() {
        // Robolectric has no MediaStore: the first inserted download's stream is captured here.
        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://media/external/downloads/1"), saved)
        val row = ItemForumAttachmentBinding.inflate(android.view.LayoutInflater.from(app), LinearLayout(app), false)
        val url = "${stub.origin()}/forum.php?mod=attachment&aid=12"
        val attachment = ForumAttachment("12", "screenshot-notes.txt", "txt", false, 0, url)
        row.root.tag = url
        AttachmentDownloader.start(app, attachment, row.root, row)
        idleUntil { app.container().attachmentDownloads.current.isNotEmpty() }
        val record = app.container().attachmentDownloads.current.single()
        assertEquals("screenshot-notes.txt", record.filename)
        assertTrue(record.path, record.path.endsWith("screenshot-notes.txt"))
        assertEquals("stand-in attachment screenshot-notes.txt\n", saved.toString(Charsets.UTF_8))
        idleUntil { row.icon.visibility == View.VISIBLE }
    }
}
