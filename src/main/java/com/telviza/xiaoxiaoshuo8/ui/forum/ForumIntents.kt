/*
 * Builds intents for forum screens. announcementTarget sorts an announcement link into a thread, a
 * board or the in-app detail screen. open starts the matching activity, or shows a toast when the
 * link cannot be parsed.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Context
import android.content.Intent
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzSite
import java.net.URI
import com.telviza.xiaoxiaoshuo8.data.discuz.ForumUrls.parameter
import com.telviza.xiaoxiaoshuo8.data.discuz.ForumUrls.parse
import com.telviza.xiaoxiaoshuo8.model.ForumAnnouncement
import com.telviza.xiaoxiaoshuo8.ui.base.toast

fun threadListIntent(context: Context, fid: String, name: String): Intent =
    Intent(context, ThreadListActivity::class.java).putExtra("fid", fid).putExtra("name", name)


/** A forum list screen in [mode]; [fid] scopes a search to one board. */
fun intent(context: Context, mode: ForumListMode, fid: String? = null): Intent {
    // Notices and PmList both go to the notification centre; every other mode opens the list
    // screen with its name and the optional fid.
    if (mode != ForumListMode.Notices && mode != ForumListMode.PmList) {
        return Intent(context, ForumListActivity::class.java).putExtra("mode", mode.name)
            .putExtra("fid", fid)
    }
    return ForumListActivity.notificationCenterIntent(context)
}


/** 公告链接指向的目标；地址不合格时返回 null。 */
private fun announcementTarget(url: String): AnnouncementTarget? {
    val uri = parse(url) ?: return null
    // Links on another host are not mapped to app screens and go to the detail screen.
    if (!uri.host.equals(URI(DiscuzSite.ORIGIN).host, ignoreCase = true)) return AnnouncementTarget.Detail

    // Takes a query parameter only when it is all digits, so "tid=12a" counts as missing.
    fun id(name: String): String? = parameter(uri, name)?.takeIf { it.matches(Regex("[0-9]+")) }

    val mod = parameter(uri, "mod")
    if (uri.path == "/forum.php") {
        // && binds tighter than ||, so this is viewthread, or redirect with goto=findpost; tid
        // falls back to ptid, and pid to an empty string.
        if (mod == "viewthread" || mod == "redirect" && parameter(uri, "goto") == "findpost") {
            val tid = id("tid") ?: id("ptid")
            if (tid != null) return AnnouncementTarget.Thread(tid, id("pid") ?: "")
        }
        if (mod == "forumdisplay") {
            id("fid")?.let { return AnnouncementTarget.Forum(it) }
        }
    }
    // Static-style paths: "/thread-123-1-1.html" gives thread 123 with no pid, and
    // "/forum-7-1.html" gives board 7.
    Regex("/thread-([0-9]+)-[0-9]+-[0-9]+\\.html").matchEntire(uri.path)?.let {
        return AnnouncementTarget.Thread(it.groupValues[1], "")
    }
    Regex("/forum-([0-9]+)-[0-9]+\\.html").matchEntire(uri.path)?.let {
        return AnnouncementTarget.Forum(it.groupValues[1])
    }
    return AnnouncementTarget.Detail
}


fun open(context: Context, announcement: ForumAnnouncement) {
    val url = announcement.url
    val title = announcement.title
    val intent = when (val target = announcementTarget(url)) {
        is AnnouncementTarget.Thread -> ThreadActivity.intent(context, target.tid, title, target.pid.orEmpty())
        is AnnouncementTarget.Forum -> threadListIntent(context, target.fid, title)
        AnnouncementTarget.Detail -> Intent(context, ForumAnnouncementActivity::class.java)
            .putExtra("announcement_url", url)
            .putExtra("announcement_title", title)
            .putExtra("announcement_date", announcement.date)
        null -> {
            context.toast(R.string.forum_announcement_unsupported_link)
            return
        }
    }
    context.startActivity(intent)
}
