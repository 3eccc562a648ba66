/*
 * Draws a circular progress ring: a full track, plus either a rotating 270° arc while spinning or
 * an arc from the top sized by fraction. The spin comes from a ValueAnimator that updateSpin
 * creates or cancels. Attach, visibility changes and a content observer on the animator duration
 * scale setting all go through updateSpin, and detach cancels the animator. Setting spinning or
 * fraction does not redraw by itself, so callers follow with updateSpin or something that
 * invalidates.
 */
package com.telviza.xiaoxiaoshuo8.ui.book

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.animationsEnabled

/**
 * 下载进度圈。
 * - [spinning] 为 true：匀速扫弧旋转动画。
 * - 否则按 [fraction]（0..1）从顶部画扇形 arc。
 */
class DownloadProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Stroke width of 2.5dp in pixels, for example 7.5px at density 3.
     */
    private val stroke = 2.5f * resources.displayMetrics.density

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        color = ContextCompat.getColor(context, R.color.surface_variant)
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.primary)
    }

    private val bounds = RectF()
    var fraction = 0f
    var spinning = false
    private var spin = 0f
    private var animator: ValueAnimator? = null

    /**
     * When the animator duration scale changes, the running animator is dropped and rebuilt
     * through updateSpin, so the start conditions are checked again under the new setting.
     */
    private val animationObserver = object : android.database.ContentObserver(android.os.Handler(android.os.Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            animator?.cancel()
            animator = null
            if (spinning) updateSpin()
        }
    }

    init {
        // The ring is decorative, so it takes no accessibility focus, clicks or keyboard focus.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
        isFocusable = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        context.contentResolver.registerContentObserver(
            android.provider.Settings.Global.getUriFor(android.provider.Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            animationObserver,
        )
        updateSpin()
    }

    override fun onDetachedFromWindow() {
        context.contentResolver.unregisterContentObserver(animationObserver)
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Insetting the radius by half the stroke keeps the stroke inside the view: a 48px square
        // with a 7.5px stroke gives r = 24 - 3.75 = 20.25.
        val r = minOf(cx, cy) - stroke / 2f
        bounds.set(cx - r, cy - r, cx + r, cy + r)
        canvas.drawArc(bounds, 0f, 360f, false, trackPaint)
        if (spinning) {
            canvas.drawArc(bounds, spin, 270f, false, arcPaint)
        } else if (fraction > 0f) {
            // -90° is twelve o'clock. A fraction of 0.25 sweeps 90° clockwise, values above 1
            // clamp to a full circle, and 0 or less draws only the track.
            canvas.drawArc(bounds, -90f, 360f * fraction.coerceAtMost(1f), false, arcPaint)
        }
    }

    /** spinning 且可见、系统动画开启时匀速扫弧旋转（1100ms 一圈，线性循环）；否则停止动画。 */
    fun updateSpin() {
        if (spinning && isAttachedToWindow && isShown && windowVisibility == android.view.View.VISIBLE && animationsEnabled(context)) {
            if (animator == null) {
                // Animating from the current spin angle lets a restarted spin carry on from where
                // the last one stopped instead of jumping back.
                animator = ValueAnimator.ofFloat(spin, spin + 360f).apply {
                    duration = 1100L
                    interpolator = android.view.animation.LinearInterpolator()
                    repeatCount = ValueAnimator.INFINITE
                    addUpdateListener {
                        spin = it.animatedValue as Float
                        invalidate()
                    }
                }
                animator?.start()
            }
        } else {
            animator?.cancel()
            animator = null
        }
    }

    override fun onVisibilityChanged(changedView: android.view.View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // This is only re-evaluated while attached; onAttachedToWindow calls updateSpin itself.
        if (isAttachedToWindow) updateSpin()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (isAttachedToWindow) updateSpin()
    }

    /** 停止动画、清零进度。 */
    fun stop() {
        spinning = false
        animator?.cancel()
        animator = null
        fraction = 0f
        invalidate()
    }
}
