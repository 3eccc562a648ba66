/*
 * Pure data for where tapping an announcement leads: a forum by fid, a detail view, or a thread
 * with an optional post.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

/**
 * 公告的跳转目标(纯数据)。
 */
sealed class AnnouncementTarget {
    data class Forum(val fid: String) : AnnouncementTarget()
    data object Detail : AnnouncementTarget()
    data class Thread(val tid: String, val pid: String?) : AnnouncementTarget()
}
