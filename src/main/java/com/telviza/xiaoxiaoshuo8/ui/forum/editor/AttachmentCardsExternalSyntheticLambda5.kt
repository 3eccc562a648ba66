/*
 * A dialog dismiss listener that clears the image view through the ImageLoader held in the popup's
 * mContentView once the dialog closes.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import android.content.DialogInterface
import android.widget.ImageView
import androidx.appcompat.widget.TooltipPopup
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader
import com.telviza.xiaoxiaoshuo8.ui.img.ZoomableImageView

class AttachmentCardsExternalSyntheticLambda5(
    val popup: TooltipPopup,
    val view: ImageView,
    val classId: Int,
) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        // Any classId other than 0 casts the view to ZoomableImageView before clearing it, so
        // those selectors require that subtype.
        when (classId) {
            0 -> (popup.mContentView as ImageLoader).clear(view)
            else -> (popup.mContentView as ImageLoader).clear(view as ZoomableImageView)
        }
    }
}
