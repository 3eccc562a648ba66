/*
 * Downloads one forum attachment at a time per aid and reports the outcome with a toast. The flow
 * runs as follows: mark the aid in flight, show the progress view, and stream the file to a temp
 * file in the cache dir on the IO dispatcher, capped at 200 MB. Percentage changes are posted back
 * to the main thread. The file is then saved into the Downloads collection under a sanitized name,
 * and a history record is written. The shared inFlight set blocks duplicate taps, and every UI
 * update first checks that view.tag still equals this attachment's url, because the row may have
 * been rebound.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Context
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzSite
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.local.AttachmentDownloadRecord
import com.telviza.xiaoxiaoshuo8.model.ForumAttachment
import com.telviza.xiaoxiaoshuo8.net.ReqOptions
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.mimeOf
import com.telviza.xiaoxiaoshuo8.ui.base.requireSuccess
import com.telviza.xiaoxiaoshuo8.ui.base.save
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.img.MediaSaver
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.telviza.xiaoxiaoshuo8.databinding.ItemForumAttachmentBinding

// 论坛附件下载：下载到临时文件后保存到下载目录。
internal object AttachmentDownloader {

    /**
     * The Main dispatcher makes the launch body, toasts and finally block run on the main thread,
     * and SupervisorJob keeps one failed download from cancelling the scope's other downloads.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // 正在下载的附件 aid,防重复下载。
    val inFlight = mutableSetOf<String>()

    // 主线程 Handler：下载线程经此把进度切回主线程更新 UI。
    val mainHandler = Handler(Looper.getMainLooper())

    // 保存文件名的扩展名白名单。
    private val SAFE_EXT = Regex("[A-Za-z0-9]{1,8}")

    fun start(
        context: Context,
        attachment: ForumAttachment,
        view: View,
        request: ItemForumAttachmentBinding,
    ) {
        // The application context is used for temp files, saving, history and toasts, which all
        // outlive this call.
        val ctx = context.applicationContext
        val aid = attachment.aid
        val url = attachment.url

        // 防重复点击
        if (aid in inFlight) return
        // The aid is added before launch and removed only in the coroutine's finally, so success,
        // failure and cancellation all release it.
        inFlight.add(aid)
        setBusy(request, true) // 先显示进度视图,作为已开始下载的即时反馈
        // Starting at -1 guarantees that the first computed percentage, even 0, gets posted.
        var lastPostedPercent = -1
        scope.launch {
            try {
                var historyWriteFailed = false
                val result = withContext(Dispatchers.IO) {
                    // The temp file lives in the cache dir and is deleted by the inner finally
                    // whether downloading or saving succeeds or fails.
                    val tmp = File.createTempFile("attachment-", ".tmp", ctx.cacheDir)
                    try {
                        // The job is captured so the progress callback can call ensureActive,
                        // which aborts the transfer with CancellationException once the coroutine
                        // is cancelled.
                        val job = coroutineContext[Job]
                        val response = container(ctx).http.downloadToFile(
                            url,
                            tmp,
                            200L * 1024 * 1024, // 下载大小上限 200 MB
                            ReqOptions("${DiscuzSite.ORIGIN}"),
                        ) { read, total ->
                            job?.ensureActive()
                            // When total is unknown (0 or less), no percentage is posted and the
                            // view keeps the look setBusy gave it.
                            if (total > 0L) {
                                // Multiplying before dividing keeps Long precision: read 3,500,000
                                // of total 7,000,000 gives 350,000,000 / 7,000,000 = 50.
                                val percent = (read * 100 / total).toInt().coerceIn(0, 100)
                                // 只在百分比变化时才切回主线程刷新
                                if (percent != lastPostedPercent) {
                                    lastPostedPercent = percent
                                    mainHandler.post {
                                        // 视图已被复用到其他附件时不更新
                                        if (view.tag == attachment.url) {
                                            val progressView = request.progress
                                            // Switching to a determinate fraction stops any
                                            // spinning animation first.
                                            progressView.spinning = false
                                            progressView.animator?.cancel()
                                            progressView.animator = null
                                            progressView.fraction = percent.coerceIn(0, 100) / 100f
                                            progressView.label = "$percent%"
                                            progressView.invalidate()
                                        }
                                    }
                                }
                            }
                        }
                        requireSuccess(response)
                        // Cancellation is checked again after the transfer, before anything is
                        // written to shared storage.
                        ensureActive()
                        val (name, mime) = savedName(attachment)
                        val saved = save(ctx, MediaSaver.Collection.Downloads, name, mime, tmp)
                        // Any result other than Saved skips the history record and leads to the
                        // failure toast below.
                        if (saved is MediaSaver.Result.Saved) {
                            // 文件已保存;下载记录写入失败只提示,不算下载失败
                            try {
                                container(ctx).attachmentDownloads.record(
                                    AttachmentDownloadRecord(
                                        attachment.aid,
                                        name,
                                        response.sizeBytes,
                                        System.currentTimeMillis(),
                                        saved.path,
                                        saved.publicDir,
                                        url,
                                        saved.contentUri,
                                    )
                                )
                            } catch (e: IOException) {
                                // The flag is read on the main thread after withContext returns,
                                // and it switches the toast to the history-failure message.
                                historyWriteFailed = true
                            }
                        }
                        saved
                    } finally {
                        // runCatching keeps a failed delete from replacing the returned result or
                        // an exception already in flight.
                        runCatching { tmp.delete() }
                    }
                }
                if (result is MediaSaver.Result.Saved) {
                    // Precedence: a history write failure wins, then the public-directory vs
                    // private-path wording.
                    val message = if (historyWriteFailed) {
                        ctx.getString(R.string.downloads_history_save_failed, result.path)
                    } else if (result.publicDir) {
                        ctx.getString(R.string.attach_saved_public, displayName(attachment))
                    } else {
                        ctx.getString(R.string.attach_saved_private, result.path)
                    }
                    toast(ctx, message)
                } else {
                    toast(ctx, R.string.attach_download_failed)
                }
            } catch (e: CancellationException) {
                // 不吞取消:finally 释放占位后重新抛出,保持协程取消语义
                throw e
            } catch (e: Exception) {
                toast(ctx, R.string.attach_download_failed)
            } finally {
                inFlight.remove(aid)
                // 只有视图仍绑定本附件才复位(否则会覆盖新绑定的图标)
                if (view.tag == attachment.url) setBusy(request, false)
            }
        }
    }

    /**
     * Fallback example: aid "123" with extension "zip" gives "attachment_123.zip".
     */
    fun displayName(attachment: ForumAttachment): String =
        if (attachment.filename.isNotBlank()) attachment.filename
        else "attachment_${attachment.aid}.${attachment.extension}"

    // 保存文件名:扩展名走白名单,基名去空白/非法字符/截 60。
    // extension 优先;为空才取 filename 自带后缀(再走白名单)。
    private fun savedName(attachment: ForumAttachment): Pair<String, String> {
        // With extension blank and filename "notes.tar.gz" the result is "gz". A filename without
        // a dot yields "".
        val ext = attachment.extension.ifBlank { attachment.filename.substringAfterLast('.', "") }
        // Anything that is not 1–8 ASCII letters or digits, e.g. "tar.gz", becomes "", so the name
        // gets no extension.
        val safeExt = SAFE_EXT.matchEntire(ext)?.value ?: ""
        // Example: "My File?.txt" gives the base "My File?", filtered to "MyFile", then
        // "MyFile.txt". A base that is empty after filtering falls back to attachment_<aid>.
        val base = displayName(attachment).substringBeforeLast('.')
            .filter { !it.isWhitespace() && it !in "\\/:*?\"<>|" }.take(60)
            .ifBlank { "attachment_${attachment.aid}" }
        val name = if (safeExt.isBlank()) base else "$base.$safeExt"
        return name to mimeOf(safeExt)
    }

    /**
     * Busy swaps the icon for the progress view. Idle also clears the fraction and label so a
     * reused row starts from zero.
     */
    fun setBusy(request: ItemForumAttachmentBinding, busy: Boolean) {
        val iconBtn = request.icon
        val progressView = request.progress
        if (busy) {
            progressView.visibility = View.VISIBLE
            iconBtn.visibility = View.GONE
        } else {
            progressView.spinning = false
            progressView.animator?.cancel()
            progressView.animator = null
            progressView.fraction = 0f   // 复位进度状态,防下次复用残留
            progressView.label = ""
            progressView.invalidate()
            progressView.visibility = View.GONE
            iconBtn.visibility = View.VISIBLE
        }
    }
}
