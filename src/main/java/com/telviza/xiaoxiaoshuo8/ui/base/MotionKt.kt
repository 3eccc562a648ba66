/*
 * Shows or hides overlay panels by fading them and sliding them 12dp. It resumes from the panel's
 * current alpha and offset, so a reversed toggle continues smoothly. When animating is impossible
 * or disabled, the end state is applied at once.
 */
package com.telviza.xiaoxiaoshuo8.ui.base

import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.abs
import kotlin.math.max

val overlayInterpolator = DecelerateInterpolator(1.5f)

/** Show/hide used by overlay panels. Keep opacity aligned with motion. */
public fun View.animateOverlayVisibility(visible: Boolean, opensUpward: Boolean, fromCurrent: Boolean) {
    // Hidden panels rest below their shown position, or above it when opensUpward is set.
    val distance = dp(12).toFloat() * if (opensUpward) -1f else 1f
    // Cancelling first stops an earlier show or hide, whose pending end action then does not run,
    // from overriding this call.
    animate().cancel()
    val target = if (visible) 1f else 0f
    val offset = if (visible) 0f else distance
    importantForAccessibility = if (visible) {
        View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
    } else {
        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    // Hiding a view that is not visible is applied directly, so it never flashes back in.
    if (!fromCurrent || !isAttachedToWindow || !isLaidOut || !context.animationsEnabled() || (!visible && visibility != View.VISIBLE)) {
        alpha = target
        translationY = offset
        visibility = if (visible) View.VISIBLE else View.INVISIBLE
        return
    }

    if (visible && visibility != View.VISIBLE) {
        alpha = 0f
        translationY = distance
        visibility = View.VISIBLE
    }

    // For example, showing a panel at alpha 0.5 and offset 6 of 12 gives a progress of 0.5, so it
    // animates for 90 ms instead of 180.
    val progress = max(abs(target - alpha), abs(offset - translationY) / abs(distance)).coerceIn(0f, 1f)
    if (progress == 0f) {
        visibility = if (visible) View.VISIBLE else View.INVISIBLE
        return
    }

    animate()
        .alpha(target)
        .translationY(offset)
        .setStartDelay(0L)
        .setDuration(((if (visible) 180L else 140L) * progress).toLong().coerceAtLeast(1L))
        .setInterpolator(overlayInterpolator)
        .withEndAction { visibility = if (visible) View.VISIBLE else View.INVISIBLE }
        .start()
}

/**
 * Below API 26 this reads the global animator duration scale, treating a missing setting as 1 and
 * zero as off.
 */
fun Context.animationsEnabled(): Boolean =
    if (Build.VERSION.SDK_INT >= 26) {
        ValueAnimator.areAnimatorsEnabled()
    } else {
        Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
    }

/**
 * The separate JVM name avoids a clash with the extension above, which compiles to the same static
 * signature.
 */
@JvmName("animationsEnabledOf")
fun animationsEnabled(context: Context): Boolean = context.animationsEnabled()
