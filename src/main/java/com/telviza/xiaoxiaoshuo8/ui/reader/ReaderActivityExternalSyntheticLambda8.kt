package com.telviza.xiaoxiaoshuo8.ui.reader

class ReaderActivityExternalSyntheticLambda8(
    private val activity: ReaderActivity,
    private val classId: Int,
) : Runnable {
    /**
     * Both classId values push the layout spec.
     */
    override fun run() {
        when (classId) {
            0 -> activity.pushLayoutSpec()
            else -> activity.pushLayoutSpec()
        }
    }
}
