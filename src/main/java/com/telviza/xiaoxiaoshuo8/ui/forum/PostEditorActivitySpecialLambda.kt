package com.telviza.xiaoxiaoshuo8.ui.forum

// Supplies the activity's view model store (classId 0) or its default creation extras.
class PostEditorActivitySpecialLambda(
    private val activity: PostEditorActivity,
    private val classId: Int
) : Function0<Any> {
    /**
     * Any classId other than 0 yields the creation extras rather than failing.
     */
    override fun invoke(): Any = when (classId) {
        0 -> activity.viewModelStore
        else -> activity.defaultViewModelCreationExtras
    }
}
