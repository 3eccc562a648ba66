/*
 * Runs the forum writing screens as real activities under Robolectric: the post editor, the thread
 * screen's quick reply, and the attachment downloader. Before each test a ForumStub server is
 * started and logged into through the app container's repository. The tests click real buttons,
 * and they hand picker results back through the activity shadow. The idleUntil helper then polls
 * the main looper until the view model state or the views reach the expected point. The checks
 * cover both sides: the stub's stored posts and attachment endpoint, and the app's own views,
 * window insets and saved download.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.app.Activity
import android.content.ClipData
import android.graphics.Bitmap
import android.graphics.Color
import androidx.appcompat.app.AlertDialog
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.PostEditorViewModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowDialog
import android.net.Uri
import java.io.ByteArrayOutputStream
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ItemForumAttachmentBinding
import com.telviza.xiaoxiaoshuo8.model.ForumAttachment
import com.telviza.xiaoxiaoshuo8.net.ReqOptions
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichBodyView
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.RichDocument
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
import stubs.ForumStub

/** The forum writing screens (the thread's quick reply, the post editor) and an attachment download, as the app joins them, against the forum stand-in. */
@RunWith(RobolectricTestRunner::class)
class PostEditorActivityTest {
    private lateinit var stub: ForumStub
    /**
     * A getter, so every read returns the application of the test that is currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun login() {
        stub = ForumStub.start(0)
        System.setProperty("forum.origin", stub.origin())
        // FileProvider keeps its roots in a static map; each test's app has its own files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val repo = app.container().forumRepository
        runBlocking {
            val challenge = repo.loginChallenge()
            repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
            // refreshAccount runs right after login inside the same blocking call, so account data
            // is in place before any screen is built.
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
            // Fails with "timed out" after 10 seconds rather than falling through, so a stuck test
            // stops at the wait instead of at a later assertion.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun newThreadFromTheEditorScreen() {
        val intent = Intent(app, PostEditorActivity::class.java).putExtra("editor_mode", "thread").putExtra("fid", "2")
        val activity = Robolectric.buildActivity(PostEditorActivity::class.java, intent).setup().get()
        // The format button turning enabled is taken as the sign that the editor has finished
        // loading and accepts input.
        idleUntil { activity.findViewById<View>(R.id.btn_format).isEnabled }
        activity.findViewById<TextInputEditText>(R.id.subject).setText("屏幕上发的帖")
        val message = activity.findViewById<RichBodyView>(R.id.message)
        // The body ends in a surrogate pair, one emoji stored as two UTF-16 chars, so the test can
        // check that formatting keeps it whole.
        message.setText("编辑器屏幕的正文\uD83D\uDE00")
        // Selects the first two characters. Bold wraps them, which gives the "[b]…[/b]" around
        // them in the posted text checked at the end.
        message.setSelection(0, 2)
        message.applyInlineFormats(mapOf(RichDocument.Format("b", "") to true))
        // Redrawn for the bold, the emoji's two surrogates still show as the one character typed.
        assertEquals("编辑器屏幕的正文\uD83D\uDE00", message.text.toString())
        activity.findViewById<View>(R.id.btn_submit).performClick()
        // Submitting finishes the activity with RESULT_OK and a tid extra. That tid then picks
        // which of the stub's threads holds the single new post.
        idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val tid = shadowOf(activity).resultIntent.getStringExtra("tid")!!
        assertEquals("[b]编辑[/b]器屏幕的正文\uD83D\uDE00", stub.posts(tid).single().message)
    }

    @Test
    fun continuedQuickReplyOpensTheEditorScrolledToTheEnd() {
        val thread = Robolectric.buildActivity(ThreadActivity::class.java, ThreadActivity.intent(app, "2", "")).setup().get()
        // Eighty lines make the body taller than the editor's scroll view, so being scrolled to
        // the end means scrollY is above zero.
        thread.quickViewModel.setMessage((1..80).joinToString("\n") { "第${it}行" })
        // The quick input is focused before fullscreen is pressed; the intent that results is
        // expected to carry continue_input set to true.
        thread.findViewById<RichBodyView>(R.id.quick_input).requestFocus()
        thread.findViewById<View>(R.id.quick_fullscreen).performClick()
        val intent = shadowOf(thread).nextStartedActivityForResult.intent
        assertTrue(intent.getBooleanExtra("continue_input", false))
        // visible() attaches the window, so the scroll view and its child get real heights that
        // can be compared.
        val editor = Robolectric.buildActivity(PostEditorActivity::class.java, intent).setup().visible().get()
        val scroll = editor.findViewById<ScrollView>(R.id.editor_scroll)
        idleUntil { editor.findViewById<RichBodyView>(R.id.message).hasFocus() }
        // One more idle lets queued main-thread work, such as a scroll request, run before the
        // position is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(scroll.getChildAt(0).height > scroll.height)
        // A ScrollView at its end has scrollY equal to the child height minus the viewport height,
        // the largest offset it allows.
        assertEquals(scroll.getChildAt(0).height - scroll.height, scroll.scrollY)
    }

    @Test
    fun attachButtonUploadsTheFile() {
        val activity = Robolectric.buildActivity(ThreadActivity::class.java, ThreadActivity.intent(app, "2", "")).setup().get()
        activity.findViewById<View>(R.id.quick_attach).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "*/*", picker.action to picker.type)
        val file = Uri.parse("content://picked/notes")
        // The shadow resolver hands back these bytes for the made-up content uri, so the upload
        // can read them with no real provider behind it.
        shadowOf(app.contentResolver).registerInputStream(file, "quick reply attachment".byteInputStream())
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
        idleUntil { activity.quickViewModel.state.value.attachments.isNotEmpty() }
        assertEquals("attachment.bin", activity.quickViewModel.state.value.attachments.single().filename)
    }

    @Test
    fun quickReplyWithAnImageShowsTheImageAndNoTag() {
        val activity = Robolectric.buildActivity(ThreadActivity::class.java, ThreadActivity.intent(app, "2", "")).setup().get()
        val png = File(app.filesDir, "editor-attachments/quick.png").apply { parentFile!!.mkdirs() }
        // Writes a solid blue 8 by 8 PNG into files/editor-attachments, a real image that the
        // app's FileProvider can serve as the picked file.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.findViewById<View>(R.id.quick_image).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", png)))
        // Also waits for uploadingOrBusy to turn false, so the send click below happens only after
        // the upload has settled.
        idleUntil { activity.quickViewModel.state.value.attachments.isNotEmpty() && !activity.quickViewModel.state.value.uploadingOrBusy }
        activity.quickViewModel.setMessage("带图的快速回复")
        activity.findViewById<View>(R.id.quick_send).performClick()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        fun lastRow(): View? {
            // Each call measures and lays out the list again, so rows added since the last call
            // get views. The last child that has an author view is taken as the newest post row.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
            recycler.layout(0, 0, 1080, 8000)
            return (0 until recycler.childCount).map { recycler.getChildAt(it) }.lastOrNull { it.findViewById<View>(R.id.author) != null }
        }
        // Compared trimmed against the typed message alone, the first text block shows no
        // attachment tag as text.
        fun bodyText() = (lastRow()?.findViewById<LinearLayout>(R.id.message_blocks)?.getChildAt(0) as? TextView)?.text?.toString()?.trim()
        idleUntil { bodyText()?.startsWith("带图的快速回复") == true }
        assertEquals("带图的快速回复", bodyText())
        val row = lastRow()!!
        // The image appears as exactly one child of the row's images container.
        assertEquals(1, row.findViewById<LinearLayout>(R.id.images).childCount)
    }

    @Test
    fun previewFillsTheEditorsSpace() {
        val intent = Intent(app, PostEditorActivity::class.java).putExtra("editor_mode", "thread").putExtra("fid", "2")
        val activity = Robolectric.buildActivity(PostEditorActivity::class.java, intent).setup().visible().get()
        idleUntil { activity.findViewById<View>(R.id.btn_format).isEnabled }
        activity.findViewById<RichBodyView>(R.id.message).setText("预览的正文")
        // performIdentifierAction runs the preview item as if it had been tapped in the toolbar
        // menu.
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_preview, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val preview = activity.findViewById<View>(R.id.preview_scroll)
        val toolbar = activity.findViewById<View>(R.id.toolbar)
        assertEquals(View.VISIBLE, preview.visibility)
        // getLocationInWindow fills in x and then y, so index 1 is the view's top in window
        // coordinates.
        fun top(view: View) = IntArray(2).also(view::getLocationInWindow)[1]
        // The preview is expected to start right at the toolbar's bottom edge, and the next check
        // expects it to fill more than half of the content view.
        assertEquals(top(toolbar) + toolbar.height, top(preview))
        assertTrue(preview.height > activity.findViewById<View>(android.R.id.content).height / 2)
    }

    @Test
    fun keyboardInsetsPadTheThreadScreen() {
        val activity = Robolectric.buildActivity(ThreadActivity::class.java, ThreadActivity.intent(app, "2", "")).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // The system bars take 24 at the top and 40 at the bottom; the keyboard takes 300 at the
        // bottom.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 40))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build()
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        // The expected bottom padding of 300 equals the keyboard inset, not the 40 of the bars and
        // not the 340 of both added. The top takes the bars' 24.
        assertEquals(24 to 300, root.paddingTop to root.paddingBottom)
    }

    @Test
    fun removeOneOfTwoAttachmentsThenPost() {
        val intent = Intent(app, PostEditorActivity::class.java).putExtra("editor_mode", "thread").putExtra("fid", "2")
        val activity = Robolectric.buildActivity(PostEditorActivity::class.java, intent).setup().get()
        idleUntil { activity.findViewById<View>(R.id.btn_attach).isEnabled }
        activity.findViewById<View>(R.id.btn_attach).performClick()
        // The source dialog: 文件.
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0L)
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Two plain text files in the cache dir, handed back as file uris.
        val uris = listOf("first.txt", "second.txt").map { Uri.fromFile(File(app.cacheDir, it).apply { writeText("contents of $it") }) }
        // A multi-pick result carries its uris in clipData rather than in data. newRawUri holds
        // the first uri and addItem appends the second.
        val picked = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked)
        val viewModel = androidx.lifecycle.ViewModelProvider(activity)[PostEditorViewModel::class.java]
        // An operation of null means no upload is still running.
        idleUntil { viewModel.state.value.attachments.size == 2 && viewModel.state.value.operation == null }
        val cards = activity.findViewById<LinearLayout>(R.id.attach_chips)
        assertEquals(2, cards.childCount)
        // Destructuring throws unless there are at least two entries. The first aid is the one
        // whose card, at index 0, is removed below.
        val (removed, kept) = viewModel.state.value.attachments.map { it.aid }
        // Flattens a view tree to its leaf views, so the remove button can be found by its content
        // description.
        fun buttons(view: View): List<View> = if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) } else listOf(view)
        // single throws unless exactly one leaf has a content description starting with "移除".
        buttons(cards.getChildAt(0)).single { it.contentDescription?.startsWith("移除") == true }.performClick()
        idleUntil { viewModel.state.value.operation == null && cards.childCount == 1 }
        assertEquals(listOf(kept), viewModel.state.value.attachments.map { it.aid })
        // A direct request to the stub shows that removing the attachment also deleted it on the
        // server: its aid now answers 404.
        val gone = URL("${stub.origin()}/forum.php?mod=attachment&aid=$removed").openConnection() as HttpURLConnection
        assertEquals(404, gone.responseCode)
        activity.findViewById<TextInputEditText>(R.id.subject).setText("两个附件留一个")
        val body = activity.findViewById<RichBodyView>(R.id.message)
        body.setText("留下的附件在帖里")
        body.requestFocus()
        activity.findViewById<View>(R.id.btn_submit).performClick()
        idleUntil { activity.isFinishing }
        val post = stub.posts(shadowOf(activity).resultIntent.getStringExtra("tid")!!).single().message
        // The post body is passed as the assertion message, so a failure prints the whole text.
        assertTrue(post, post.contains("[attach]$kept[/attach]"))
        assertFalse(post, post.contains("[attach]$removed[/attach]"))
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
        // Picks item 1 of the source dialog, not the file item at index 0 that the other test
        // uses.
        source.listView.performItemClick(null, 1, 1L)
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", png)))
        val editor = ViewModelProvider(activity)[PostEditorViewModel::class.java]
        idleUntil { editor.state.value.operation == null }
        assertEquals(UploadStatus.Uploaded, editor.state.value.uploads.single().status)
        val attachment = editor.state.value.attachments.single()
        assertTrue(attachment.isImage)
        // Fetched through the app's own http client with default ReqOptions. This checks what the
        // server holds for the aid: the image/png type and exactly the bytes written.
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
        // Waits on the container's download records, so a record exists before its filename and
        // path are read.
        idleUntil { app.container().attachmentDownloads.current.isNotEmpty() }
        val record = app.container().attachmentDownloads.current.single()
        assertEquals("screenshot-notes.txt", record.filename)
        assertTrue(record.path, record.path.endsWith("screenshot-notes.txt"))
        // The saved bytes must be exactly the body the stub serves for this attachment.
        assertEquals("stand-in attachment screenshot-notes.txt\n", saved.toString(Charsets.UTF_8))
        // The test ends only once the row's icon is visible.
        idleUntil { row.icon.visibility == View.VISIBLE }
    }
}
