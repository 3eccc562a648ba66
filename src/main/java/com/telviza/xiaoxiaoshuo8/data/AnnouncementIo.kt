package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ForumRepository.announcementIo(url: String, refresh: Boolean) = withContext(Dispatchers.IO) {
    try {
        api.announcement(url, refresh)
    } catch (ce: CancellationException) {
        throw ce
    } catch (t: Throwable) {
        throw t.toAppException()
    }
}
