/*
 * Posts and clears notifications under one tag per scope, so publishers for different scopes never
 * cancel each other's entries. prepareChildren caps how many children of a scope are shown by
 * cancelling older active ones before a batch is posted.
 */
package com.telviza.xiaoxiaoshuo8.data.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * 一类通知（[NotificationScope]）的发布与清理，按 scope.tag 区分；消息通知与书架更新通知共用。
 */
class NotificationPublisher(context: Context, private val scope: NotificationScope) {
    private val appContext = context.applicationContext
    private val compat = NotificationManagerCompat.from(appContext)
    /**
     * This may be null; active() then treats it as no notifications being shown.
     */
    private val manager = appContext.getSystemService(NotificationManager::class.java)

    @SuppressLint("MissingPermission")
    fun notify(id: Int, notification: Notification) = compat.notify(scope.tag, id, notification)

    /**
     * Only notifications with this scope's tag are cancelled, and the summary is cancelled along
     * with the children.
     */
    fun cancelAll() = active().forEach { compat.cancel(scope.tag, it.id) }

    /**
     * 为这批 [events] 腾位置：本类已显示的子通知（不含汇总 [summaryId]、不含这批要重发的）
     * 从新到旧保留，超出 [MAX_CHILDREN] 的旧通知撤下；返回要发布的事件（最多 [MAX_CHILDREN] 条）。
     */
    fun <E> prepareChildren(events: List<E>, summaryId: Int, idOf: (E) -> Int): List<E> {
        val children = events.take(MAX_CHILDREN)
        val ids = children.mapTo(HashSet(), idOf)
        // Example: with 5 events and 30 other active children, the 15 newest are kept and the 15
        // oldest are cancelled, leaving 20 with the new batch. Children being re-posted are
        // excluded, so they never count twice.
        active().filter { it.id != summaryId && it.id !in ids }
            .sortedWith(PostTimeDescendingComparator())
            .drop(MAX_CHILDREN - children.size)
            .forEach { compat.cancel(scope.tag, it.id) }
        return children
    }

    /**
     * activeNotifications lists this app's shown notifications; the tag filter narrows that to
     * this scope.
     */
    private fun active() = manager?.activeNotifications.orEmpty().filter { it.tag == scope.tag }

    private companion object {
        /** 每类最多同时显示的子通知数；系统对单个应用的通知数有上限。 */
        const val MAX_CHILDREN = 20
    }
}
