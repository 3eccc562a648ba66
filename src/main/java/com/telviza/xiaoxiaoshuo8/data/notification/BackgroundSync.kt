/*
 * Wraps the two background jobs so that coroutine cancellation still propagates while any other
 * failure is logged and turned into a boolean result. The book job passes on whatever runScheduled
 * returns.
 */
package com.telviza.xiaoxiaoshuo8.data.notification

import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.core.DebugLog
import java.util.concurrent.CancellationException

/** 后台检查书架更新；失败时记日志并返回 true。 */
internal suspend fun runBookUpdateSync(sync: BookUpdateSync): Boolean = try {
    sync.runScheduled()
} catch (e: CancellationException) {
    // Rethrown so that cancelling the job is not logged or reported as a failure.
    throw e
} catch (e: Throwable) {
    DebugLog.w("BookUpdates", "Background shelf-update check failed", e)
    true
}


/** 后台同步消息通知。成功返回 false；登录失效返回 false，其他失败返回 true。 */
internal suspend fun runNotificationSync(sync: MessageNotificationSync, publisher: MessageNotificationPublisher): Boolean = try {
    sync.run(publisher::publish)
    false
} catch (e: CancellationException) {
    throw e
} catch (e: AppException) {
    val error = e.error
    DebugLog.w("MessageNotifications", "Background sync failed: $error", e)
    // Only a lost login gives false; any other AppError gives true, the same as a non-app
    // exception.
    error != AppError.NeedLogin
} catch (e: Throwable) {
    DebugLog.w("MessageNotifications", "Background sync failed", e)
    true
}
