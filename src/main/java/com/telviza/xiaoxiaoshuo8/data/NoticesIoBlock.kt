package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.model.ForumAccount
import com.telviza.xiaoxiaoshuo8.model.ForumNotice
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException

private class NoticesIoBlock(
    private val repository: ForumRepository,
    private val owner: ForumAccount,
    private val version: Long,
    private val page: Int,
    private val refresh: Boolean,
) {
    suspend operator fun invoke(): List<ForumNotice> = try {
        repository.requireCurrentSession(owner.uid, version)
        val rawNotices = repository.api.notices(page, refresh)
        repository.withCurrentSession(owner.uid, version) {
            val newlySeen = rawNotices.filter { it.isUnread && !repository.noticeRead.isRead(owner.uid, it.id) }
            newlySeen.forEach { repository.unreadNoticeIds.add(it.id) }
            repository.unreadNoticeIds.removeAll { repository.noticeRead.isRead(owner.uid, it) }
            repository.noticeRead.saveUnreadIds(owner.uid, repository.unreadNoticeIds)
            repository.updateUnreadCount()
            rawNotices.map { notice ->
                notice.copy(
                    isUnread = notice.id in repository.unreadNoticeIds,
                    accountUid = owner.uid,
                    sessionVersion = version,
                )
            }
        } ?: throw CancellationException("Forum session changed") // session switched while loading
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        throw error.toAppException()
    }
}
