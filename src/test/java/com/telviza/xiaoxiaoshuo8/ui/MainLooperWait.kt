package com.telviza.xiaoxiaoshuo8.ui

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (loads finish on other threads). */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
