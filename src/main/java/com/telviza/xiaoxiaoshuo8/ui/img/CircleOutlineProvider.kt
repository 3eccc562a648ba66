/*
 * Gives an ImageView one of two avatar shapes, both center-cropped. Circle clips the view to an
 * oval that fills its current bounds. Square turns clipping off and uses the background outline.
 */
package com.telviza.xiaoxiaoshuo8.ui.img

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import com.telviza.xiaoxiaoshuo8.data.local.AvatarShape

/** 把视图裁成内切椭圆（方形视图即为圆）。 */
object CircleOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // The oval is computed from the view's size each time the outline is asked for, so it
        // stays a circle only while the view is square.
        outline.setOval(0, 0, view.width, view.height)
    }
}

fun ImageView.applyAvatarShape(shape: AvatarShape) {
    scaleType = ImageView.ScaleType.CENTER_CROP
    when (shape) {
        AvatarShape.Circle -> {
            clipToOutline = true
            outlineProvider = CircleOutlineProvider
        }
        AvatarShape.Square -> {
            clipToOutline = false
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
    }
}
