/*
 * Runs PostEditorViewModel, made through its factory, against a ForumStub that each test starts
 * and logs into with refreshAccount. The await helper polls the main looper and returns the state
 * once a predicate holds. It fails after 10 seconds and puts the last state in the message. The
 * first test posts a new thread with an uploaded text file. It then opens a second view model in
 * edit mode on the returned tid and pid. The second test removes an uploaded attachment and checks
 * that its tag leaves the body.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import android.net.Uri
import android.os.Looper
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.data.forumRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ForumStub

/** The post editor's view model against the forum stand-in: a new thread with an attachment, then editing it. */
@RunWith(RobolectricTestRunner::class)
class PostEditorViewModelTest {
    private lateinit var stub: ForumStub
    private lateinit var repo: ForumRepository

    @Before
    fun start() {
        stub = ForumStub.start(0)
        System.setProperty("forum.origin", stub.origin())
        repo = forumRepository()
        runBlocking {
            val challenge = repo.loginChallenge()
            repo.login("alice", "alice123", challenge, stub.captcha(challenge.seccodeHash!!), "", "")
            repo.refreshAccount()
        }
    }

    @After
    fun stop() = stub.stop()

    private fun editor(mode: EditorMode) =
        PostEditorViewModel.factory(repo, RuntimeEnvironment.getApplication(), mode).create(PostEditorViewModel::class.java)

    private fun await(vm: PostEditorViewModel, done: (EditorState) -> Boolean): EditorState {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done(vm.state.value)) {
            check(System.currentTimeMillis() < deadline) { "timed out: ${vm.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return vm.state.value
    }

    @Test
    fun newThreadWithAnAttachmentThenEditIt() {
        val vm = editor(EditorMode.NewThread("2"))
        // Edits start only once the state reports inputReady.
        await(vm) { it.inputReady }
        vm.editSubject("编辑器发的帖")
        vm.editBody(EditorBody("从编辑器发出的正文"))
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "notes.txt").apply { writeText("notes") }
        vm.uploadAttachments(listOf(Uri.fromFile(file)))
        // Waits for no running operation and at least one attachment, so the upload has both ended
        // and been listed.
        val uploaded = await(vm) { it.operation == null && it.attachments.isNotEmpty() }
        assertEquals(UploadStatus.Uploaded, uploaded.uploads.single().status)
        vm.submit()
        val result = await(vm) { it.result != null || it.error != null }.result!!
        val post = stub.posts(result.tid).single()
        // The body must be followed directly by an attach tag, so the uploaded file ends up tagged
        // after the typed text.
        assertTrue(post.message, post.message.startsWith("从编辑器发出的正文[attach]"))

        val edit = editor(EditorMode.Edit(result.tid, result.pid))
        val loaded = await(edit) { it.inputReady }
        assertEquals("编辑器发的帖", loaded.subject)
        // The attachment loaded with the post is marked existing.
        assertTrue(loaded.attachments.single().existing)
        // edit(0, 0, …) inserts at offset 0 and replaces nothing, so the prefix lands in front of
        // the original text.
        edit.editBody(loaded.body.edit(0, 0, "改过："))
        edit.submit()
        // The `!!` turns an error result into a test failure here.
        await(edit) { it.result != null || it.error != null }.result!!
        val edited = stub.posts(result.tid).single().message
        assertTrue(edited, edited.contains("改过：从编辑器发出的正文[attach]"))
    }

    @Test
    fun removingAnAttachmentStripsItsTagFromTheBody() {
        // A body handed over from the quick reply carries its attachments' [attach] tags.
        val vm = editor(EditorMode.Reply("2"))
        await(vm) { it.inputReady }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "quick.txt").apply { writeText("quick") }
        vm.uploadAttachments(listOf(Uri.fromFile(file)))
        val attachment = await(vm) { it.operation == null && it.attachments.isNotEmpty() }.attachments.single()
        vm.editBody(EditorBody("前[attach]${attachment.aid}[/attach]后"))
        vm.remove(attachment)
        val removed = await(vm) { it.operation == null && it.attachments.isEmpty() }
        // With the tag taken out, only "前" and "后" remain, joined together.
        assertEquals("前后", removed.body.text)
        // The upload entry goes along with the attachment.
        assertTrue(removed.uploads.isEmpty())
    }
}
