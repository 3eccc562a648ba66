/*
 * Diagnostic logging helpers. log sends each record to logcat under an AppLog/-prefixed tag at a
 * level picked by a one-letter code, and swallows any failure. Crash files go into logDir, which
 * must be set before recordCrashSync or CrashLogHandler can write. pruneOldLogs deletes files
 * older than the retention period from a given directory.
 */
package com.telviza.xiaoxiaoshuo8.core

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors

/**
 * 精简诊断日志。
 *
 * 全程 best-effort：日志失败绝不影响业务（不抛出）。
 */
object DebugLog {
    internal val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "DebugLog").apply { isDaemon = true }
    }
    internal val timeFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA)

    /** 日志目录，崩溃日志写入其中；未设置时不写文件。 */
    internal var logDir: File? = null

    /**
     * 每次记录对应一条 logcat：通过 [Log] 输出，标签带独立前缀，
     * 使 `adb logcat -s AppLog/Tag:I *:S` 可直接筛出排障日志。
     */
    fun log(level: String, tag: String, message: String, throwable: Throwable? = null) {
        try {
            // Any level other than W or E, such as I, logs at info.
            when (level) {
                "W" -> Log.w("AppLog/$tag", message, throwable)
                "E" -> Log.e("AppLog/$tag", message, throwable)
                else -> Log.i("AppLog/$tag", message, throwable)
            }
        } catch (_: Throwable) {
            // 绝不让日志影响业务。
        }
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) =
        log("W", tag, message, throwable)

    /** 同步写入崩溃日志，不转交其他处理器。 */
    fun recordCrashSync(thread: Thread, throwable: Throwable) =
        CrashLogHandler(null).uncaughtException(thread, throwable)

    /** 删除 [dir] 中超过保留期的日志文件。 */
    fun pruneOldLogs(dir: File) {
        // listFiles returns null when dir is missing or not a directory, so the safe call makes
        // that a no-op; delete results are ignored.
        dir.listFiles(OlderThanFilter(System.currentTimeMillis() - LOG_RETENTION_MILLIS))?.forEach { it.delete() }
    }

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which is seven days.
     */
    private const val LOG_RETENTION_MILLIS = 7L * 24 * 60 * 60 * 1000
}
