package com.telviza.xiaoxiaoshuo8.data.local

import com.telviza.xiaoxiaoshuo8.model.ShelfBook
import com.telviza.xiaoxiaoshuo8.ui.base.positiveId
import com.telviza.xiaoxiaoshuo8.ui.base.query

/**
 * Matches a shelf entry only when its book URL equals value exactly, with no normalisation.
 */
internal fun matchesBookUrl(value: String): (ShelfBook) -> Boolean = {
    it.book.url == value
}

// Yields the pid of a "goto=findpost" link into the thread [threadId], or null for any other link.
internal fun findPostPid(threadId: String): (MatchResult) -> String? = {
    val params = it.groupValues[1].replace("&amp;", "&").query()
    val pid = params["pid"]
    if (pid == null || params["goto"] != "findpost" || params["ptid"] != threadId || !pid.positiveId()) null else pid
}

/**
 * Returns a modified copy; the settings passed in stay unchanged.
 */
internal fun withFontFamily(fontFamily: String): (ReaderSettings) -> ReaderSettings = { settings ->
    settings.copy(fontKey = fontFamily)
}
