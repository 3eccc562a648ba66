@file:JvmName("DrawableUtils")

package coil.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import coil.size.Scale
import coil.size.Size

import kotlin.math.roundToInt

fun Drawable.convertToBitmap(config: Bitmap.Config?, size: Size, scale: Scale, allowInexactSize: Boolean): Bitmap {
    // Fast path: if the input drawable is already a bitmap, we can just return it.
    if (this is BitmapDrawable) {
        val safeConfig = if (config == null || isHardware(config)) Bitmap.Config.ARGB_8888 else config

        if (this.bitmap.config == safeConfig) {
            // Config matches; the size must match too unless an inexact size is allowed.
            if (allowInexactSize) {
                return bitmap
            }
            val computedMultiplier = computeSizeMultiplier(
                srcWidth = bitmap.width,
                srcHeight = bitmap.height,
                dstWidth = if (size == Size.ORIGINAL) bitmap.width else toPx(size.width, scale),
                dstHeight = if (size == Size.ORIGINAL) bitmap.height else toPx(size.height, scale),
                scale = scale
            )
            if (computedMultiplier == 1.0) {
                return bitmap
            }
        }
    }

    // Slow path: draw the drawable on a canvas backed by a bitmap.
    val drawable = mutate()
    val bitmapDrawable = drawable as? BitmapDrawable
    val intrinsicWidth = bitmapDrawable?.bitmap?.width ?: drawable.intrinsicWidth
    val intrinsicHeight = bitmapDrawable?.bitmap?.height ?: drawable.intrinsicHeight
    val safeConfig = if (config == null || isHardware(config)) Bitmap.Config.ARGB_8888 else config

    // Fallback in case the dimensions are unknown.
    val widthPx = if (intrinsicWidth > 0) intrinsicWidth else 512
    val heightPx = if (intrinsicHeight > 0) intrinsicHeight else 512

    // Compute bitmap size first
    val multiplier = computeSizeMultiplier(
        srcWidth = widthPx,
        srcHeight = heightPx,
        dstWidth = if (size == Size.ORIGINAL) widthPx else toPx(size.width, scale),
        dstHeight = if (size == Size.ORIGINAL) heightPx else toPx(size.height, scale),
        scale = scale
    ).toDouble()

    val bitmapWidth = widthPx * multiplier
    val bitmapHeight = heightPx * multiplier

    val bitmap = Bitmap.createBitmap(bitmapWidth.roundToInt(), bitmapHeight.roundToInt(), safeConfig)

    val oldBounds = drawable.bounds
    val oldLeft = oldBounds.left
    val oldTop = oldBounds.top
    val oldRight = oldBounds.right
    val oldBottom = oldBounds.bottom
    drawable.setBounds(0, 0, bitmap.width, bitmap.height)
    drawable.draw(Canvas(bitmap))
    drawable.setBounds(oldLeft, oldTop, oldRight, oldBottom)
    return bitmap
}
