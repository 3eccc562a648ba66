/*
 * Supplies the activity's ViewModelStore when classId is 0, and its default view model creation
 * extras for any other classId.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

class ReaderViewModelLambda(
    private val activity: ReaderActivity,
    private val classId: Int,
) : Function0<Any> {
    override fun invoke(): Any = when (classId) {
        0 -> activity.viewModelStore
        else -> activity.defaultViewModelCreationExtras
    }
}
