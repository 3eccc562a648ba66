/*
 * Draws a Movie scaled to the drawable's bounds and picks the frame from the uptime elapsed since
 * start(). While running, each draw schedules this object as a Runnable 16 ms later. run() only
 * invalidates, so drawing keeps calling back until stop() unschedules it. When stopped, it shows
 * the frame at time zero.
 */
package com.telviza.xiaoxiaoshuo8.ui.img

import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.Paint
import android.os.SystemClock

/**
 * 动画 GIF 的 Drawable：把 [Movie] 按时间逐帧手动绘制，并缩放到 bounds。
 */
@Suppress("DEPRECATION")
class LegacyGifDrawable(private val movie: Movie) :
    android.graphics.drawable.Drawable(),
    android.graphics.drawable.Animatable,
    Runnable {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * The loop length. A movie that reports 0 ms falls back to 1000 ms, so the modulo below never
     * divides by zero.
     */
    private val frameDuration = movie.duration().takeIf { it > 0 } ?: 1000
    private var startedAt = 0L
    private var running = false

    override fun draw(canvas: android.graphics.Canvas) {
        if (bounds.isEmpty) return
        val base = if (running) SystemClock.uptimeMillis() else startedAt
        // Example: a 1200 ms loop with 2500 ms elapsed plays the frame at 100 ms.
        val position = ((base - startedAt).coerceAtLeast(0L) % frameDuration).toInt()
        movie.setTime(position)
        // Each axis is scaled separately to fill the bounds, ignoring aspect ratio; coerceAtLeast
        // guards against a zero-sized movie.
        val scaleX = bounds.width().toFloat() / movie.width().coerceAtLeast(1)
        val scaleY = bounds.height().toFloat() / movie.height().coerceAtLeast(1)
        // Saving and restoring keeps the translate and scale from leaking into later drawing on
        // the shared canvas.
        val count = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.scale(scaleX, scaleY)
        movie.draw(canvas, 0f, 0f, paint)
        canvas.restoreToCount(count)
        if (running) scheduleSelf(this, SystemClock.uptimeMillis() + 16)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Platform API drift")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
    override fun getIntrinsicWidth(): Int = movie.width()
    override fun getIntrinsicHeight(): Int = movie.height()
    override fun isRunning(): Boolean = running
    override fun start() {
        // A repeated start() keeps the original start time instead of restarting the loop.
        if (running) return
        running = true
        startedAt = SystemClock.uptimeMillis()
        invalidateSelf()
    }

    override fun stop() {
        running = false
        unscheduleSelf(this)
    }

    override fun run() {
        invalidateSelf()
    }
}
