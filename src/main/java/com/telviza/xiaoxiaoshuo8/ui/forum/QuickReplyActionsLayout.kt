/*
 * Animates a LinearLayout open and closed by scaling its reported height and its alpha with a
 * fraction from 0 to 1. Setting expanded cancels any running animator. It then either jumps to the
 * end state through settle or runs a ValueAnimator that feeds applyFraction. onMeasure measures
 * the full content but reports only that fraction of it, while onLayout still places children at
 * full height, so they are clipped into view. Detaching stops the animation and settles.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import androidx.core.animation.addListener
import androidx.core.view.isVisible
import com.telviza.xiaoxiaoshuo8.ui.base.animationsEnabled
import kotlin.math.abs
import kotlin.math.roundToInt

class QuickReplyActionsLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * Full height from the last measure; the reported height is this times fraction.
     */
    private var contentHeight = 0
    private var fraction = 0f
    private var animator: ValueAnimator? = null

    var expanded: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // Listeners are removed before cancel, so the old animator's onEnd cannot run settle
            // or clear the new animator.
            animator?.removeAllListeners()
            animator?.removeAllUpdateListeners()
            animator?.cancel()
            animator = null
            val targetFraction = if (value) 1f else 0f
            // Without attachment, a laid-out parent or enabled animations, the end state is
            // applied at once.
            if (!isAttachedToWindow || parent !is View || !(parent as View).isLaidOut || !context.animationsEnabled()) {
                settle()
                return
            }
            // Shown before animating, so collapsing content stays visible until settle hides it at
            // the end.
            isVisible = true
            importantForAccessibility = if (value) {
                IMPORTANT_FOR_ACCESSIBILITY_AUTO
            } else {
                IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }
            // Duration scales with the remaining distance, so collapsing from 0.5 takes 0.5 × 140
            // = 70 ms; the minimum of 1 avoids a zero duration.
            val duration = (abs(targetFraction - fraction) * if (value) 180 else 140)
                .toLong()
                .coerceAtLeast(1L)
            animator = ValueAnimator.ofFloat(fraction, targetFraction).apply {
                this.duration = duration
                interpolator = DecelerateInterpolator(1.5f)
                addUpdateListener { animation -> applyFraction(animation.animatedValue as Float) }
                addListener(
                    onEnd = {
                        animator = null
                        settle()
                    }
                )
                start()
            }
        }

    fun applyFraction(value: Float) {
        // A relayout is requested only when the rounded height changes; with contentHeight 100,
        // going from 0.501 to 0.504 stays at 50 px.
        val previous = (contentHeight * fraction).roundToInt()
        fraction = value
        alpha = value
        val next = (contentHeight * fraction).roundToInt()
        if (next != previous) requestLayout()
    }

    fun settle() {
        applyFraction(if (expanded) 1f else 0f)
        isVisible = expanded
        importantForAccessibility = if (expanded) {
            IMPORTANT_FOR_ACCESSIBILITY_AUTO
        } else {
            IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        contentHeight = measuredHeight
        // Report only the visible part of the content height.
        setMeasuredDimension(measuredWidthAndState, (contentHeight * fraction).roundToInt())
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, top + contentHeight)
    }

    override fun onDetachedFromWindow() {
        animator?.removeAllListeners()
        animator?.removeAllUpdateListeners()
        animator?.cancel()
        animator = null
        settle()
        super.onDetachedFromWindow()
    }
}
