package com.telviza.xiaoxiaoshuo8.ui.forum

import android.view.LayoutInflater
import com.telviza.xiaoxiaoshuo8.databinding.ItemThreadBinding
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class CommentComposer(
    private val context: ThreadActivity,
    val onEdit: () -> Unit,
    val onSubmit: () -> Unit,
    val onRetry: () -> Unit,
    val onUserDismiss: () -> Unit,
) {
    /**
     * Readable from outside but assigned only within this class.
     */
    var binding: ItemThreadBinding? = null
        private set
    private var sheet: BottomSheetDialog? = null
    private var rendering = false
    private var programmaticDismiss = false
    val inflater: LayoutInflater = context.layoutInflater
}
