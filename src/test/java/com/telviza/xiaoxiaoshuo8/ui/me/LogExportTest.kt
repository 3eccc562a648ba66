/*
 * Writes one log file under filesDir/logs and starts LogExportViewModel. It then polls the state
 * until it leaves Preparing, and expects Ready plus a single snapshot in
 * cacheDir/diagnostic-exports. That snapshot must open with the file's name header and its
 * content.
 */
package com.telviza.xiaoxiaoshuo8.ui.me

import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The settings row's log export: start builds a snapshot of the app logs and waits for a destination. */
@RunWith(RobolectricTestRunner::class)
class LogExportTest {
    @Test
    fun startSnapshotsTheLogs() {
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "logs").apply { mkdirs() }.resolve("app-20260101.log").writeText("hello\n")
        val vm = LogExportViewModel(app, SavedStateHandle())
        vm.start()
        val deadline = System.currentTimeMillis() + 10_000
        // Each round idles the main looper so posted state updates land, then sleeps briefly;
        // check fails the test after ten seconds.
        while (vm.state.value.phase == LogExportPhase.Preparing) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(LogExportPhase.Ready, vm.state.value.phase)
        val snapshot = File(app.cacheDir, "diagnostic-exports").listFiles()!!.single()
        assertTrue(snapshot.readText().startsWith("===== app-20260101.log =====\nhello\n"))
    }
}
