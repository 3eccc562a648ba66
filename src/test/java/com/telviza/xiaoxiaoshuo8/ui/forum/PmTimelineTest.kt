package com.telviza.xiaoxiaoshuo8.ui.forum

import com.telviza.xiaoxiaoshuo8.model.PmMessage
import org.junit.Assert.assertEquals
import org.junit.Test

/** A sent PM shows at once and is replaced only by the server's copy of that same message. */
class PmTimelineTest {
    private fun pm(pmid: String, text: String, mine: Boolean = true) =
        PmMessage(pmid, if (mine) "2" else "3", "", text, "", mine, null)

    @Test
    fun localMessageIsConfirmedOnlyByTheOwnSameText() {
        val timeline = PmTimeline()
        timeline.merge(listOf(pm("10", "你好", mine = false)))
        timeline.send("下周见", "10", "2")
        assertEquals(listOf("10", "local-1"), timeline.messages().map { it.pmid })
        // Another own message with other text does not confirm the pending one.
        timeline.merge(listOf(pm("11", "别的话")))
        assertEquals(listOf("10", "local-1", "11"), timeline.messages().map { it.pmid })
        timeline.merge(listOf(pm("12", "下周见")))
        assertEquals(listOf("10", "11", "12"), timeline.messages().map { it.pmid })
    }
}
