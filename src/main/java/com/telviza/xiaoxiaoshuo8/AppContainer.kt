/*
 * Builds the app's shared objects once, in declaration order. One OkHttpEngine serves images, the
 * Discuz API and the Jieqi API. The 512 MiB chapter cache under filesDir is shared by offline
 * downloads and the book repository. The two schedule functions decide from the current prefs and
 * publisher state whether to schedule or cancel each JobScheduler job by its fixed ID. A
 * successful forum login runs updateNotificationSchedule through the repository's onLogin hook.
 */
package com.telviza.xiaoxiaoshuo8

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import com.telviza.xiaoxiaoshuo8.data.BookRepository
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.data.OfflineDownloadManager
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzApi
import com.telviza.xiaoxiaoshuo8.data.jieqi.JieqiApi
import com.telviza.xiaoxiaoshuo8.data.local.AppPrefsStore
import com.telviza.xiaoxiaoshuo8.data.local.AttachmentDownloadStore
import com.telviza.xiaoxiaoshuo8.data.local.CatalogCache
import com.telviza.xiaoxiaoshuo8.data.local.ChapterCache
import com.telviza.xiaoxiaoshuo8.data.local.OfflineBookStore
import com.telviza.xiaoxiaoshuo8.data.local.PmHistoryCache
import com.telviza.xiaoxiaoshuo8.data.local.PrefsCookieStore
import com.telviza.xiaoxiaoshuo8.data.local.ProgressStore
import com.telviza.xiaoxiaoshuo8.data.local.ReaderPrefsStore
import com.telviza.xiaoxiaoshuo8.data.local.ShelfStore
import com.telviza.xiaoxiaoshuo8.data.notification.BookUpdatePublisher
import com.telviza.xiaoxiaoshuo8.data.notification.BookUpdateSync
import com.telviza.xiaoxiaoshuo8.data.notification.MessageNotificationPublisher
import com.telviza.xiaoxiaoshuo8.data.notification.MessageNotificationSync
import com.telviza.xiaoxiaoshuo8.data.notification.ShelfUpdateJobService
import com.telviza.xiaoxiaoshuo8.net.OkHttpEngine
import com.telviza.xiaoxiaoshuo8.ui.base.schedule
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.PostDraftStore
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader
import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderFontCatalog
import java.io.File

/** 创建并连接应用的各个对象；由 [App] 在启动时建一次。 */
class AppContainer(private val app: App) {

    /**
     * Each PrefsCookieStore in this container gets a different second argument (0, 1, 2). The HTTP
     * cache sits under cacheDir, next to the image cache.
     */
    val http = OkHttpEngine(PrefsCookieStore(app, 0), File(app.cacheDir, "http"))

    val imageLoader = ImageLoader(app, http, File(app.cacheDir, "images"))

    val appPrefs = AppPrefsStore(app)

    val readerPrefs = ReaderPrefsStore(app)

    internal val readerFonts = ReaderFontCatalog(app)

    /**
     * The onLogin lambda reads the container only when a login succeeds, which is after
     * construction has finished.
     */
    val forumRepository = ForumRepository(
        DiscuzApi(http),
        PmHistoryCache(File(app.filesDir, "pm-history")),
        PrefsCookieStore(app, 1),
    ).also { it.onLogin = { updateNotificationSchedule() } }

    private val jieqiApi = JieqiApi(http)

    /**
     * This cache lives under filesDir with a 512 MiB cap. The repository's second ChapterCache
     * lives under cacheDir with a 64 MiB cap.
     */
    private val chapterCache = ChapterCache(File(app.filesDir, "chapters"), 512L * 1024 * 1024)

    val offlineDownloads = OfflineDownloadManager(jieqiApi, chapterCache, OfflineBookStore(app))

    val bookRepository = BookRepository(
        jieqiApi,
        ShelfStore(app),
        ProgressStore(app),
        chapterCache,
        ChapterCache(File(app.cacheDir, "chapters"), 64L * 1024 * 1024),
        CatalogCache(File(app.cacheDir, "catalogs"), 16L * 1024 * 1024),
        offlineDownloads,
        File(app.filesDir, "exports"),
    )

    val postDraftStore = PostDraftStore(app)

    val attachmentDownloads = AttachmentDownloadStore(File(app.filesDir, "attachment-downloads.json"))

    /**
     * The lambda reads the pref on every check, so a toggle takes effect without rebuilding the
     * publisher.
     */
    val notificationPublisher = MessageNotificationPublisher(app) { appPrefs.messageNotify.value }

    val notifications = MessageNotificationSync(forumRepository, PrefsCookieStore(app, 2))

    val bookUpdatePublisher = BookUpdatePublisher(app) { appPrefs.bookUpdateNotify.value }

    /** 书架更新检查；上次检查时间存在 app_prefs 的 "book_update_last_scan"。 */
    val bookUpdates = BookUpdateSync(
        bookRepository.shelf,
        { appPrefs.prefs.getLong("book_update_last_scan", 0L) },
        { appPrefs.prefs.edit().putLong("book_update_last_scan", it).apply() },
        { bookUpdatePublisher.isEnabled() },
        bookUpdatePublisher::publish,
        bookRepository::checkShelfUpdates,
    )

    /** 书架更新提醒开着且能发通知时才排后台检查。 */
    fun bookUpdatesSchedulable(): Boolean = appPrefs.bookUpdateNotify.value && bookUpdatePublisher.isEnabled()

    /** 消息提醒开着、且已登录（或账号尚未确认）时排后台同步，否则取消。 */
    fun updateNotificationSchedule() {
        // An account not yet confirmed by the server still gets the sync scheduled, so a session
        // restored from cookies keeps notifications running before the first account response.
        if (notificationPublisher.isEnabled && forumRepository.run { isLoggedIn() || !accountConfirmed }) {
            app.schedule()
        } else {
            // Without a JobScheduler service, nothing is cancelled.
            app.getSystemService(JobScheduler::class.java)?.cancel(MESSAGE_JOB_ID)
        }
    }

    fun updateBookUpdateSchedule() {
        // Without a scheduler, the function returns without scheduling or cancelling.
        val scheduler = app.getSystemService(JobScheduler::class.java) ?: return
        if (!bookUpdatesSchedulable()) {
            scheduler.cancel(BOOK_UPDATE_JOB_ID)
            return
        }
        // JobScheduler replaces a job scheduled again with the same ID, so an already pending job
        // is left alone to keep its periodic timing.
        if (scheduler.getPendingJob(BOOK_UPDATE_JOB_ID) != null) return
        scheduler.schedule(
            JobInfo.Builder(BOOK_UPDATE_JOB_ID, ComponentName(app, ShelfUpdateJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(BOOK_UPDATE_PERIOD_MILLIS)
                .build(),
        )
    }

    companion object {
        /**
         * The two IDs differ, so cancelling one job never affects the other.
         */
        const val MESSAGE_JOB_ID = 2020438887
        const val BOOK_UPDATE_JOB_ID = 1651537255
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, or six hours.
         */
        private const val BOOK_UPDATE_PERIOD_MILLIS = 6L * 60 * 60 * 1000
    }
}
