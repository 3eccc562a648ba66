package com.telviza.xiaoxiaoshuo8.ui.img

import android.graphics.Bitmap
import android.widget.ImageView

import com.telviza.xiaoxiaoshuo8.R

internal class LoadFileApply(
    private val view: ImageView,
    private val tag: String,
    private val bitmap: Bitmap?,
    private val loader: ImageLoader,
    private val key: String,
) {
    fun apply() {
        // Ignore the result if the view has since been bound to another request
        if (view.getTag(R.id.image_request_tag) != tag) return
        if (bitmap != null) {
            // The bitmap is cached only when it is non-null and the view still wants it.
            loader.memory.put(key, bitmap)
            view.setImageBitmap(bitmap)
        } else {
            view.setImageResource(R.drawable.img_placeholder)
        }
    }
}
