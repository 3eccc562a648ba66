package com.telviza.xiaoxiaoshuo8.ui.img

import android.widget.ImageView

import com.telviza.xiaoxiaoshuo8.R

/**
 * Reports a failed viewer load, but never for a view already rebound to another request.
 */
internal class LoadViewerFailure(
    private val view: ImageView,
    private val ownerKey: String,
    private val onResult: (ImageLoader.LoadResult) -> Unit,
) {
    fun run() {
        // Only report the failure if the view still belongs to this request
        if (view.getTag(R.id.image_request_tag) != ownerKey) return
        onResult(ImageLoader.LoadResult.Failed)
    }
}
