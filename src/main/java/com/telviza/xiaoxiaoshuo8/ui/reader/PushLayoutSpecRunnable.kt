/*
 * Runnable that calls pushLayoutSpec on the given ReaderActivity when run; each classId value
 * makes that same call.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

class PushLayoutSpecRunnable(
    private val activity: ReaderActivity,
    private val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> activity.pushLayoutSpec()
            else -> activity.pushLayoutSpec()
        }
    }
}
