/*
 * Maps an offline book's stored flags to the single status shown in the UI.
 */
@file:JvmName("ExtKt")
@file:JvmMultifileClass

package com.telviza.xiaoxiaoshuo8.ui.base

import com.telviza.xiaoxiaoshuo8.data.local.OfflineBook
import com.telviza.xiaoxiaoshuo8.ui.book.OfflineBookStatus

/** 离线书的显示状态：排队中算下载中；标为完成但章节不全的算失败。 */
fun statusOf(book: OfflineBook): OfflineBookStatus = when {
    // complete is checked first, so a finished book shows COMPLETE whatever its state. Any state
    // not matched below falls through to FAILED.
    book.complete -> OfflineBookStatus.COMPLETE
    book.state == OfflineBook.State.RUNNING || book.state == OfflineBook.State.QUEUED -> OfflineBookStatus.RUNNING
    book.state == OfflineBook.State.CANCELLED -> OfflineBookStatus.CANCELLED
    else -> OfflineBookStatus.FAILED
}
