/*
 * Draws a circular attachment progress ring and drives its indeterminate spin. Callers set label,
 * fraction and spinning, and onDraw reads them to paint a track ring. On top of the track it draws
 * either a rotating 270-degree arc, or a sweep from the top followed by a label. updateSpin runs a
 * repeating ValueAnimator that feeds spin and redraws. It does so only while the view is spinning,
 * attached, shown and window-visible, and animations are enabled. Attach, detach, visibility
 * changes and a system animator-scale observer each re-run it, but setting spinning does not, so
 * callers call updateSpin afterwards.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.animation.ValueAnimator
import android.content.Context
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.animationsEnabled

import kotlin.math.min

/**
 * Circular progress indicator for attachments.
 * Draws a track ring with either a spinning arc or a determinate sweep arc,
 * and an optional label in the center.
 */
class AttachmentProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Two dp in pixels, shared by both ring paints and the radius inset; at density 3 it is 6px.
     */
    private val stroke = resources.displayMetrics.density * 2f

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

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        color = ContextCompat.getColor(context, R.color.on_surface_variant)
    }

    private val bounds = RectF()

    var label = ""
    var fraction = 0f
    var spinning = false
    var spin = 0f
    internal var animator: ValueAnimator? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, animationObserver,
        )
        updateSpin()
    }

    override fun onDetachedFromWindow() {
        context.contentResolver.unregisterContentObserver(animationObserver)
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (isAttachedToWindow) updateSpin()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (isAttachedToWindow) updateSpin()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Half the stroke is subtracted so the stroked ring stays inside the view; a 48x40 view
        // with a 6px stroke gets radius 20 - 3 = 17.
        val radius = min(cx, cy) - stroke / 2f
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius)

        // Background track
        canvas.drawArc(bounds, 0f, 360f, false, trackPaint)

        if (spinning) {
            // 3/4 arc cycling around; no label while spinning
            canvas.drawArc(bounds, spin, 270f, false, arcPaint)
            // Returning here means a spinning view never shows its label.
            return
        } else if (fraction > 0f) {
            // Determinate arc from top, clockwise
            val sweep = 360f * fraction.coerceAtMost(1f)
            // Starting at -90 puts the arc's origin at twelve o'clock; fraction 0.25 sweeps 90
            // degrees, and anything above 1 is clamped to a full circle.
            canvas.drawArc(bounds, -90f, sweep, false, arcPaint)
        }

        // Centered label, shrunk to fit inside the ring
        if (label.isNotEmpty()) {
            val innerRadius = radius - stroke
            val maxWidth = innerRadius * 2f
            // The size is reset every draw because the shrink below scales it in place; without
            // the reset, it would compound across frames.
            textPaint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 8f, resources.displayMetrics,
            )
            val width = textPaint.measureText(label)
            // The scale is proportional: text measuring 40px against a 28px limit becomes 0.7
            // times its size.
            if (width > maxWidth) textPaint.textSize *= maxWidth / width
            // Shifting the baseline by half of ascent plus descent centers the glyphs vertically
            // on cy.
            val y = cy - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(label, cx, y, textPaint)
        }
    }

    fun updateSpin() {
        val visible = spinning && isAttachedToWindow && isShown && windowVisibility == VISIBLE &&
          context.animationsEnabled()
        if (visible) {
            // An existing animator is kept, so repeated calls never restart it; a new one starts
            // from the current spin angle and resumes where the last stopped.
            if (animator == null) {
                animator = ValueAnimator.ofFloat(spin, spin + 360f).apply {
                    duration = 1_100L
                    interpolator = LinearInterpolator()
                    repeatCount = ValueAnimator.INFINITE
                    addUpdateListener {
                        spin = it.animatedValue as Float
                        invalidate()
                    }
                    start()
                }
            }
        } else {
            animator?.cancel()
            animator = null
        }
    }

    /**
     * The main-looper handler delivers onChange on the UI thread, where updateSpin touches the
     * animator.
     */
    private val animationObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = updateSpin()
    }

    init {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
        isClickable = false
        isFocusable = false
    }
}
