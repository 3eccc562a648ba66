/*
 * Checks two editor parts that need no server. PostDraftStore is tested by a full draft written
 * with commit and read back equal, then cleared. RichDocument is tested by parsing BBCode,
 * expecting the same EditorBody back, then bolding one character next to existing bold.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzReplyQuote
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The editor's own rules: what a draft keeps, and the BBCode the rich body writes back. */
@RunWith(RobolectricTestRunner::class)
class EditorRulesTest {
    @Test
    fun draftKeepsAttachmentsQuoteAndUncertainFlag() {
        val store = PostDraftStore(RuntimeEnvironment.getApplication())
        val quote = DraftQuote("[quote]bob[/quote]\n\n", "bob", "同感", "3", "2", "", DiscuzReplyQuote("2", "3", linkedMapOf("noticetrimstr" to "[quote]bob[/quote]")))
        val draft = PostDraft("标题", "正文[attach]9[/attach]", listOf(EditorAttachment("9", "a.txt", false, "/x/a.txt", 5)), quote, uncertain = true)
        store.write("2_reply_2", draft, commit = true)
        assertEquals(draft, store.read("2_reply_2"))
        store.clear("2_reply_2")
        // After clear, read returns the empty default draft rather than null.
        assertEquals(PostDraft(), store.read("2_reply_2"))
    }

    @Test
    fun richBodyWritesBackTheBbCodeItParsed() {
        val body = EditorBody("前[b]粗[/b][color=red][b]红[/b][/color]\n[quote]引文[/quote]\n[attachimg]7[/attachimg]后")
        val document = RichDocument.parse(body, null)
        assertEquals(body, document.body())
        val bold = document.format(0, 1, RichDocument.Format("b", ""), false)
        // Bolding range 0 to 1 sits right next to the existing bold, so the two join into one [b]
        // span over "前粗". The colored bold stays as it was.
        assertEquals("[b]前粗[/b][color=red][b]红[/b][/color]", bold.body().text.substringBefore("\n"))
    }
}
