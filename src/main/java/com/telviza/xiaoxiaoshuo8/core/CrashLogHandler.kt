/*
 * Uncaught-exception handler that first writes a crash report into DebugLog.logDir and then passes
 * the exception on to the wrapped handler. The report lists thread name, time, a fixed version
 * string and device, then the full stack trace. If logDir is null nothing is written, and
 * runCatching swallows a failed write so the delegate still runs.
 */
package com.telviza.xiaoxiaoshuo8.core

import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class CrashLogHandler(
    private val handler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(
        thread: Thread,
        throwable: Throwable,
    ) {
        DebugLog.logDir?.let { dir ->
            val file = File(dir, "crash-${crashTime()}.log")
            val text = formatCrashLog(thread, throwable)
            runCatching {
                file.writeText(text, Charsets.UTF_8)
            }
        }
        // Passing the exception on keeps the previous handler's behaviour; recordCrashSync passes
        // null, so the chain stops here.
        handler?.uncaughtException(thread, throwable)
    }

    private fun formatCrashLog(
        thread: Thread,
        throwable: Throwable,
    ): String =
        buildString {
            append("Thread: ").append(thread.name).append('\n')
            append("Time: ").append(DebugLog.timeFormat.format(Date())).append('\n')
            append("Version: 1.1.1 (3)").append('\n')
            append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(" / Android ").append(Build.VERSION.RELEASE).append("\n\n")
            val out = StringWriter()
            throwable.printStackTrace(PrintWriter(out))
            append(out.toString())
        }

    /**
     * The name has one-second resolution, so two crashes in the same second map to one file and
     * the later writeText overwrites the earlier report.
     */
    private fun crashTime(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(Date())
}
