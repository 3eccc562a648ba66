/*
 * Shows an image through a matrix that starts fitted and centred, then lets the user pinch-zoom,
 * double-tap zoom, pan and fling the zoomed content, or drag down at base scale to dismiss.
 * onTouchEvent first picks a mode (pager, pan or dismiss) from the first clear movement. Dismiss
 * drags move the view itself; other events go to the scale and gesture detectors, which edit
 * imgMatrix. imgMatrix and currentScale are kept in step, and each change passes through
 * applyMatrix, clampMatrix or animateTo so the content ends inside the view bounds. A size change
 * saves the relative zoom and centre point so requestFit can restore them after refitting.
 */
package com.telviza.xiaoxiaoshuo8.ui.img

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.ViewParent
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.OverScroller

import androidx.appcompat.widget.AppCompatImageView

import com.telviza.xiaoxiaoshuo8.ui.base.animationsEnabled

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** 可缩放图片视图：捏合缩放、平移缩放后的内容、双击缩放、纵向拖动下滑关闭。 */
class ZoomableImageView(
    context: Context,
    attrs: AttributeSet?,
) : AppCompatImageView(context, attrs) {
    /**
     * Scratch array reused by clampMatrix and by every animateTo frame, so no array is allocated
     * per frame.
     */
    private val values = FloatArray(9)
    /**
     * Scratch rectangle shared by contentRect callers; it only holds valid content bounds right
     * after a contentRect call.
     */
    private val display = RectF()
    private val scaleDetector = ScaleGestureDetector(context, ScaleListener())
    private val gestureDetector = GestureDetector(context, GestureListener())
    private val scroller = OverScroller(context)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat()

    /**
     * baseScale is the fit-to-view scale, capped at 1 so small images keep native size.
     * currentScale follows the matrix scale and rests in baseScale..baseScale*MAX_RELATIVE_SCALE,
     * overshooting only during a pinch.
     */
    private var baseScale = 1f
    private var currentScale = 1f
    /**
     * True between onScaleBegin and onScaleEnd; while set, panning, flinging and mode decisions
     * are skipped.
     */
    private var scaling = false
    /**
     * Raw screen coordinates of ACTION_DOWN; lastY is the last raw y used to apply dismiss
     * movement in increments.
     */
    private var downX = 0f
    private var downY = 0f
    private var lastY = 0f
    /**
     * Once set, every touch is swallowed until setImageDrawable clears it.
     */
    private var dismissCommitted = false
    private var mode = TouchMode.UNDECIDED
    private var dismissAnimator: ValueAnimator? = null
    /**
     * Obtained on each ACTION_DOWN and recycled on UP, CANCEL or detach.
     */
    private var dismissVelocityTracker: VelocityTracker? = null

    /**
     * Fired from onSingleTapConfirmed, so only after the double-tap timeout passes without a
     * second tap.
     */
    var onSingleTap: (() -> Unit)? = null
    /** 下滑关闭被取消、位移复位时回调。 */
    var onDismissCancelled: (() -> Unit)? = null
    /** 下滑关闭确认时回调，参数为松手时的纵向速度。 */
    var onDismiss: ((Float) -> Unit)? = null
    /** 下滑过程中回调当前纵向位移。 */
    var onDismissProgress: ((Float) -> Unit)? = null

    /**
     * Cancels the matrix animation, the dismiss return animation and any fling, so none keeps
     * writing to imgMatrix or translationY once a new gesture or layout starts.
     */
    fun stopAnimations() {
        matrixAnimator?.cancel()
        matrixAnimator = null
        dismissAnimator?.cancel()
        dismissAnimator = null
        scroller.forceFinished(true)
        removeCallbacks(flingStep)
    }

    /**
     * Reports cancellation only when the view had really moved down and no dismiss was committed,
     * then clears the dismiss offset and shrink.
     */
    fun resetDismissTransform() {
        if (translationY != 0f && !dismissCommitted) onDismissCancelled?.invoke()
        translationY = 0f
        scaleX = 1f
        scaleY = 1f
    }

    /**
     * Stops every running animation before resetting the transform, because a running update
     * listener could otherwise move the view again.
     */
    override fun onDetachedFromWindow() {
        dismissVelocityTracker?.recycle()
        dismissVelocityTracker = null
        animate().cancel()
        animate().setUpdateListener(null)
        stopAnimations()
        resetDismissTransform()
        super.onDetachedFromWindow()
    }

    private var matrixAnimator: ValueAnimator? = null

    /** 惯性滑动：逐帧把内容平移到 scroller 的当前位置。 */
    private val flingStep = object : Runnable {
        // Translates by the gap between the scroller's absolute position and the content's current
        // top-left, so the scroller drives the matrix. It reposts itself until computeScrollOffset
        // reports the fling is over.
        override fun run() {
            if (!scroller.computeScrollOffset()) return
            contentRect(display)
            val dx = scroller.currX - display.left
            val dy = scroller.currY - display.top
            imgMatrix.postTranslate(dx, dy)
            applyMatrix(clampAllowDefault = false)
            postOnAnimation(this)
        }
    }

    /**
     * The matrix every gesture edits; it reaches the screen only when assigned to imageMatrix.
     */
    private val imgMatrix = Matrix()

    init {
        // MATRIX scale type makes the view draw with imageMatrix exactly as given.
        scaleType = ImageView.ScaleType.MATRIX
        isClickable = true
    }

    /**
     * If the view has no size yet, requestFit returns early and the pending fit runs later from
     * onSizeChanged.
     */
    override fun setImageDrawable(drawable: Drawable?) {
        stopAnimations()
        dismissCommitted = false
        super.setImageDrawable(drawable)
        fitPending = drawable != null
        requestFit()
    }

    /**
     * fitPending limits fitting to once per new drawable or size; pendingState holds the zoom to
     * restore after that fit.
     */
    private var fitPending = false
    private var pendingState: ViewerState? = null

    /**
     * Saves the zoom as a ratio to baseScale and the drawable point under the view centre,
     * normalised to 0..1. For example, centre point (500, 400) in a 2000x1600 drawable is stored
     * as (0.25, 0.25).
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (oldw > 0 && oldh > 0 && drawable != null) {
            val drawable = drawable
            pendingState = if (drawable == null || width <= 0 || height <= 0 ||
                drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0
            ) {
                null
            } else {
                val inverse = Matrix()
                // invert fails for a singular matrix, and then no state is kept.
                if (imgMatrix.invert(inverse)) {
                    val point = floatArrayOf(oldw / 2f, oldh / 2f)
                    inverse.mapPoints(point)
                    ViewerState(
                        currentScale / baseScale,
                        (point[0] / drawable.intrinsicWidth).coerceIn(0f, 1f),
                        (point[1] / drawable.intrinsicHeight).coerceIn(0f, 1f),
                    )
                } else null
            }
        }
        stopAnimations()
        resetDismissTransform()
        super.onSizeChanged(w, h, oldw, oldh)
        fitPending = drawable != null
        requestFit()
    }

    /**
     * baseScale = min(width/iw, height/ih, 1). Example: a 1080x1920 view with a 3000x2000 image
     * gives min(0.36, 0.96, 1) = 0.36, so the content is 1080x720, shifted down (1920-720)/2 =
     * 600.
     */
    private fun requestFit() {
        val drawable = drawable ?: return
        if (width <= 0 || height <= 0 || !fitPending) return
        val iw = drawable.intrinsicWidth
        val ih = drawable.intrinsicHeight
        if (iw <= 0 || ih <= 0) return
        // Cleared before applying, so repeated calls do nothing until the next drawable or size
        // change.
        fitPending = false
        baseScale = (width.toFloat() / iw).coerceAtMost(height.toFloat() / ih).coerceAtMost(1f)
        val fitDrawable = this.drawable
        val matrix = imgMatrix
        if (fitDrawable != null) {
            val fit = Matrix().apply {
                setScale(baseScale, baseScale)
                postTranslate(
                    (width - fitDrawable.intrinsicWidth * baseScale) / 2f,
                    (height - fitDrawable.intrinsicHeight * baseScale) / 2f,
                )
            }
            currentScale = baseScale
            val displayed = Matrix(fit)
            matrix.set(displayed)
            applyMatrix(clampAllowDefault = false)
        }

        val state = pendingState ?: return
        pendingState = null
        val stateDrawable = this.drawable
        if (stateDrawable == null) {
            pendingState = state
            return
        }
        if (width <= 0 || height <= 0) {
            pendingState = state
            return
        }
        // Scale is kept within 1..MAX_RELATIVE_SCALE times baseScale. The saved centre is turned
        // back into drawable pixels and placed at the view centre. Example: baseScale 0.36, ratio
        // 2 gives 0.72; centre 0.25 of 3000 is 750, so tx = 540 - 750*0.72 = 0.
        currentScale = (baseScale * state.relativeScale)
            .coerceIn(baseScale, baseScale * MAX_RELATIVE_SCALE)
        val centerX = state.centerX * stateDrawable.intrinsicWidth
        val centerY = state.centerY * stateDrawable.intrinsicHeight
        val restored = Matrix().apply {
            setScale(currentScale, currentScale)
            postTranslate(
                width / 2f - centerX * currentScale,
                height / 2f - centerY * currentScale,
            )
        }
        matrix.set(restored)
        applyMatrix(clampAllowDefault = false)
    }

    /**
     * Zoom state that does not depend on view size, so it survives a resize.
     */
    private data class ViewerState(
        val relativeScale: Float,
        val centerX: Float,
        val centerY: Float,
    )

    override fun onTouchEvent(event: MotionEvent): Boolean {
        /**
         * After a committed dismiss, all events are consumed without any effect.
         */
        if (dismissCommitted) return true
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            dismissVelocityTracker?.recycle()
            dismissVelocityTracker = VelocityTracker.obtain()
        }
        // 速度按屏幕坐标统计，不受视图自身位移影响。
        dismissVelocityTracker?.let { tracker ->
            val copy = MotionEvent.obtain(event)
            // Shifting by raw minus local coordinates gives screen positions, so the view's own
            // translationY during a dismiss drag does not change the measured velocity.
            copy.offsetLocation(event.rawX - event.x, event.rawY - event.y)
            tracker.addMovement(copy)
            copy.recycle()
        }
        /**
         * Velocity in pixels per second, capped at maxFlingVelocity, is measured only on UP.
         * CANCEL yields 0, and the tracker is recycled in both cases.
         */
        val releaseVelocity =
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                val tracker = dismissVelocityTracker
                val velocity = if (tracker != null) {
                    val measured = if (event.actionMasked == MotionEvent.ACTION_UP) {
                        tracker.computeCurrentVelocity(1_000, maxFlingVelocity)
                        tracker.getYVelocity(event.getPointerId(0))
                    } else 0f
                    tracker.recycle()
                    measured
                } else 0f
                dismissVelocityTracker = null
                velocity
            } else 0f
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX; downY = event.rawY; lastY = event.rawY
                // A return animation cancelled by stopAnimations leaves the view translated, so
                // the new touch resumes the dismiss drag at once.
                stopAnimations(); mode = if (translationY > 0f) TouchMode.DISMISS else TouchMode.UNDECIDED
                // Parents may intercept only when the image is at base scale and no dismiss is in
                // progress.
                requestParentDisallowIntercept(!isAtBaseScale || mode == TouchMode.DISMISS)
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount == 1 && !scaling) {
                    if (mode == TouchMode.UNDECIDED) {
                        val moveX = event.rawX - downX
                        val moveY = event.rawY - downY
                        val slop = touchSlop.toFloat()
                        var gesture = ViewerGestureMath.Gesture.UNDECIDED
                        // One axis must pass the slop and exceed the other by 15%. With slop 16,
                        // moveX 30 and moveY 20 give 30 > 23, so horizontal. Diagonal moves stay
                        // undecided and are checked again on the next move.
                        if (!(abs(moveX) < slop && abs(moveY) < slop)) {
                            if (abs(moveX) > abs(moveY) * 1.15f) {
                                gesture = ViewerGestureMath.Gesture.HORIZONTAL
                            } else if (abs(moveY) > abs(moveX) * 1.15f) {
                                gesture = ViewerGestureMath.Gesture.VERTICAL
                            }
                        }
                        when (gesture) {
                            ViewerGestureMath.Gesture.VERTICAL -> {
                                // A downward drag at base scale starts a dismiss, and lastY
                                // restarts here so the slop distance is not added. Any other
                                // vertical drag pans.
                                if (isAtBaseScale && event.rawY - downY > 0f) {
                                    mode = TouchMode.DISMISS; lastY = event.rawY
                                    requestParentDisallowIntercept(true)
                                } else {
                                    mode = TouchMode.PAN; requestParentDisallowIntercept(true)
                                }
                            }
                            ViewerGestureMath.Gesture.HORIZONTAL -> {
                                val dx = event.rawX - downX
                                val position = display.also { contentRect(it) }
                                // Hands the drag to the parent when at base scale, when the
                                // content is no wider than the view (0.5 px tolerance), or when
                                // the content already touches its edge in the drag direction: left
                                // edge at 0 for a rightward drag, right edge at the view width for
                                // a leftward drag.
                                if (isAtBaseScale || display.width() <= viewWidth + 0.5f || if (dx > 0f) position.left >= -0.5f else position.right <= viewWidth + 0.5f) {
                                    mode = TouchMode.PAGER
                                    requestParentDisallowIntercept(false)
                                } else {
                                    mode = TouchMode.PAN
                                    requestParentDisallowIntercept(true)
                                }
                            }
                            // Mode stays undecided until a later move clearly picks a direction.
                            ViewerGestureMath.Gesture.UNDECIDED -> Unit
                        }
                    }
                    if (mode == TouchMode.DISMISS) {
                        val deltaY = event.rawY - lastY
                        // Follows the finger in raw-y steps and never goes above the starting
                        // position.
                        translationY = (translationY + deltaY).coerceAtLeast(0f)
                        // Progress reaches 1 at 55% of the view height, shrinking the view to 88%.
                        // Example: height 2000 and translation 550 give progress 0.5 and scale
                        // 0.94.
                        val progress = (translationY / (max(viewHeight, 1) * 0.55f)).coerceIn(0f, 1f)
                        scaleX = 1f - progress * 0.12f; scaleY = scaleX
                        onDismissProgress?.invoke(translationY)
                        lastY = event.rawY
                        // Returns before the detectors see the move, so a dismiss drag cannot also
                        // pan or scroll.
                        return true
                    }
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                val wasDismiss = mode == TouchMode.DISMISS
                requestParentDisallowIntercept(false)
                if (wasDismiss) {
                    // 向检测器发送取消事件，结束它们当前的手势。
                    val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                    // The detectors saw the down event but none of the dismiss moves, so a cancel
                    // keeps them from finishing a tap or double-tap.
                    scaleDetector.onTouchEvent(cancel); gestureDetector.onTouchEvent(cancel); cancel.recycle()
                    mode = TouchMode.UNDECIDED
                    // Commits only on UP past 18% of the height, which is 360 px for a 2000 px
                    // view. The view stays translated and onDismiss gets the release velocity.
                    if (event.actionMasked == MotionEvent.ACTION_UP && translationY > viewHeight * 0.18f) {
                        dismissCommitted = true
                        onDismiss?.invoke(releaseVelocity); return true
                    }
                    dismissAnimator?.cancel()
                    // Otherwise the view springs back over 200 ms, applying the same progress
                    // shrink as the drag.
                    if (translationY != 0f && animationsEnabled(context)) {
                        ValueAnimator.ofFloat(translationY, 0f).apply {
                            duration = 200L
                            interpolator = DecelerateInterpolator()
                            addUpdateListener { animator ->
                                translationY = animator.animatedValue as Float
                                val progress = (translationY / (max(viewHeight, 1) * 0.55f)).coerceIn(0f, 1f)
                                scaleX = 1f - progress * 0.12f; scaleY = scaleX
                                onDismissProgress?.invoke(translationY)
                            }
                            addListener(object : android.animation.AnimatorListenerAdapter() {
                                // A cancelled spring leaves the view where it stopped, for the
                                // next ACTION_DOWN to pick up. Only a finished spring resets the
                                // view and reports cancellation.
                                private var cancelled = false

                                override fun onAnimationCancel(animation: android.animation.Animator) {
                                    cancelled = true
                                }

                                override fun onAnimationEnd(animation: android.animation.Animator) {
                                    dismissAnimator = null
                                    if (!cancelled) resetDismissTransform()
                                }
                            })
                            dismissAnimator = this
                            this.start()
                        }
                        return true
                    }
                    // With no offset or with animations off, the view resets at once.
                    resetDismissTransform()
                    return true
                }
                // A non-dismiss release reaches the detectors, so taps, double-taps and flings can
                // still fire.
                scaleDetector.onTouchEvent(event); gestureDetector.onTouchEvent(event)
                val finishedMode = mode; mode = TouchMode.UNDECIDED
                // Settles bounds only after a pan that no fling, scale-end snap or double-tap
                // animation is handling, because animateTo would cancel that animation.
                if (finishedMode != TouchMode.PAN || scaling || !scroller.isFinished || matrixAnimator != null) return true
                settleBounds()
                return true
            }
        }
        /**
         * Down events and non-dismiss moves go to both detectors; super handles what neither
         * consumes.
         */
        val scaleHandled = scaleDetector.onTouchEvent(event)
        val gestureHandled = gestureDetector.onTouchEvent(event)
        return scaleHandled || gestureHandled || super.onTouchEvent(event)
    }

    /** 逐级通知所有祖先视图是否拦截触摸事件。 */
    private fun requestParentDisallowIntercept(disallow: Boolean) {
        var current: ViewParent? = parent
        while (current != null) {
            current.requestDisallowInterceptTouchEvent(disallow)
            current = current.parent
        }
    }

    /**
     * 1% tolerance absorbs float drift from animations. With baseScale 0.36, anything up to 0.3636
     * counts as base scale.
     */
    private val isAtBaseScale: Boolean get() = currentScale <= baseScale * 1.01f

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        /**
         * A pinch forces pan mode, undoes any dismiss drag and stops animations before scaling.
         */
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            scaling = true
            mode = TouchMode.PAN
            resetDismissTransform()
            stopAnimations()
            requestParentDisallowIntercept(true)
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Example: base 0.5 (max 3), current 3, scaleFactor 1.1 gives candidate 3.3, damped to
            // 3 + 0.3*0.34 = 3.102. That is under the hard limit of 3*1.15 = 3.45.
            var candidate = currentScale * detector.scaleFactor
            val maxScale = baseScale * MAX_RELATIVE_SCALE
            // 超出缩放范围时对增量做阻尼。
            if (candidate < baseScale) candidate = currentScale + (candidate - currentScale) * 0.34f
            else if (candidate > maxScale) candidate = currentScale + (candidate - currentScale) * 0.34f
            candidate = candidate.coerceIn(baseScale * 0.75f, maxScale * 1.15f)
            val factor = candidate / currentScale
            // Scaling about the focus point keeps the spot under the fingers in place. The result
            // is left unclamped so the pinch can overshoot.
            imgMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            currentScale = candidate
            applyMatrix(clampAllowDefault = true)
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            scaling = false
            // On release, an out-of-range scale snaps back about the view centre and is clamped; a
            // scale in range only has its position settled.
            val target = currentScale.coerceIn(baseScale, baseScale * MAX_RELATIVE_SCALE)
            if (abs(target - currentScale) > 0.001f) {
                val cx = width / 2f
                val cy = height / 2f
                val endMatrix = Matrix(imgMatrix)
                val s = target / currentScale
                endMatrix.postScale(s, s, cx, cy)
                clampMatrix(target, endMatrix)
                animateTo(target, endMatrix)
            } else settleBounds()
        }
    }

    /**
     * Animates to the clamped position at the same scale. animateTo applies at once when nothing
     * moves.
     */
    private fun settleBounds() {
        val bounded = Matrix(imgMatrix)
        clampMatrix(currentScale, bounded)
        animateTo(currentScale, bounded)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true keeps the detector reporting scroll, fling and taps for this gesture.
         */
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onSingleTap?.invoke()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // 未放大时放大到 2.5 倍，否则回到基准缩放。
            val target = if (isAtBaseScale) min(baseScale * 2.5f, baseScale * MAX_RELATIVE_SCALE) else baseScale
            val factor = target / currentScale
            val endMatrix = Matrix(imgMatrix)
            endMatrix.postScale(factor, factor, e.x, e.y)
            clampMatrix(target, endMatrix)
            animateTo(target, endMatrix)
            return true
        }

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float,
        ): Boolean {
            // Scroll distances are previous minus current position, hence the negation. Nothing
            // pans unless the view is zoomed, in PAN mode, with one pointer.
            if (mode != TouchMode.PAN || scaling || e2.pointerCount > 1 || isAtBaseScale) return false
            matrixAnimator?.cancel()
            // Axis 0 is horizontal and 1 is vertical.
            val sx = stretchedScroll(-distanceX, 0)
            val sy = stretchedScroll(-distanceY, 1)
            imgMatrix.postTranslate(sx, sy)
            applyMatrix(clampAllowDefault = true)
            return true
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float,
        ): Boolean {
            if (mode != TouchMode.PAN || scaling || isAtBaseScale) return false
            matrixAnimator?.cancel()
            removeCallbacks(flingStep)
            val rect = display.also { contentRect(it) }
            // Content wider than the view may move left from width - contentWidth up to 0;
            // narrower content is pinned at its current left. Example: 3000 px wide in a 1080 px
            // view gives minX -1920 and maxX 0.
            val minX = if (rect.width() > width) width - rect.width() else rect.left
            val maxX = if (rect.width() > width) 0f else rect.left
            val minY = if (rect.height() > height) height - rect.height() else rect.top
            val maxY = if (rect.height() > height) 0f else rect.top
            scroller.fling(rect.left.toInt(), rect.top.toInt(), velocityX.toInt(), velocityY.toInt(), minX.toInt(), maxX.toInt(), minY.toInt(), maxY.toInt())
            postOnAnimation(flingStep)
            return true
        }
    }

    /** 内容无法继续朝该方向移动时，拖动量按 0.35 衰减。 */
    private fun stretchedScroll(delta: Float, axis: Int): Float {
        // Damps the drag when the content fits the view, or its leading edge is already at the
        // boundary. Example: a delta of 20 with the left edge at 0 moves only 7.
        val rect = display
        contentRect(rect)
        val content = if (axis == 0) rect.width() else rect.height()
        val viewport = if (axis == 0) width else height
        val start = if (axis == 0) rect.left else rect.top
        val end = if (axis == 0) rect.right else rect.bottom
        val overEdge = content <= viewport || (delta > 0f && start >= 0f) || (delta < 0f && end <= viewport)
        return if (overEdge) delta * 0.35f else delta
    }

    /**
     * true skips clamping so pinch and scroll can overshoot; false forces the content into bounds.
     */
    private fun applyMatrix(clampAllowDefault: Boolean) {
        val out = imgMatrix
        if (!clampAllowDefault) clampMatrix(currentScale, out)
        imageMatrix = out
    }

    /**
     * Builds the content size from intrinsic size and the given scale, so callers pass the scale
     * the matrix will end with. Content that fits is centred; otherwise tx stays in [width -
     * contentWidth, 0]. Example: 1500 px content in a 1080 px view turns tx 100 into 0 and tx -600
     * into -420.
     */
    private fun clampMatrix(targetScale: Float, out: Matrix) {
        val drawable = drawable ?: return
        out.getValues(values)
        val contentWidth = drawable.intrinsicWidth * targetScale
        val contentHeight = drawable.intrinsicHeight * targetScale
        var tx = values[Matrix.MTRANS_X]
        var ty = values[Matrix.MTRANS_Y]
        tx = when {
            contentWidth <= width -> (width - contentWidth) / 2f
            else -> tx.coerceIn(width - contentWidth, 0f)
        }
        ty = when {
            contentHeight <= height -> (height - contentHeight) / 2f
            else -> ty.coerceIn(height - contentHeight, 0f)
        }
        out.postTranslate(tx - values[Matrix.MTRANS_X], ty - values[Matrix.MTRANS_Y])
    }

    /**
     * Maps the drawable bounds through imgMatrix; the rect is empty when there is no drawable.
     */
    private fun contentRect(out: RectF): RectF {
        val drawable = drawable ?: run { out.setEmpty(); return out }
        out.set(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        imgMatrix.mapRect(out)
        return out
    }

    private val viewWidth: Int get() = width
    private val viewHeight: Int get() = height

    /**
     * Linearly blends all nine matrix values over 220 ms and moves currentScale from the start
     * x-scale to targetScale. It jumps straight to the target when nothing changes or animations
     * are off.
     */
    private fun animateTo(targetScale: Float, target: Matrix) {
        matrixAnimator?.cancel()
        val start = FloatArray(9)
        imgMatrix.getValues(start)
        val end = FloatArray(9)
        target.getValues(end)
        if (start.contentEquals(end) || !animationsEnabled(context)) {
            imgMatrix.set(target)
            currentScale = targetScale
            imageMatrix = imgMatrix
            return
        }
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 220L
            interpolator = DecelerateInterpolator()
            addUpdateListener { animator ->
                val t = animator.animatedValue as Float
                // Reuses the shared values array, which is safe only because clampMatrix runs on
                // the same thread between frames.
                val frame = this@ZoomableImageView.values
                for (i in frame.indices) frame[i] = start[i] + (end[i] - start[i]) * t
                imgMatrix.setValues(frame)
                currentScale = start[Matrix.MSCALE_X] + (targetScale - start[Matrix.MSCALE_X]) * t
                imageMatrix = imgMatrix
            }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                // A cancel leaves the matrix on its last blended frame; both callbacks clear the
                // reference.
                override fun onAnimationCancel(animation: android.animation.Animator) {
                    matrixAnimator = null
                }

                override fun onAnimationEnd(animation: android.animation.Animator) {
                    matrixAnimator = null
                }
            })
            // Stored before start so stopAnimations or the next animateTo can cancel it.
            matrixAnimator = this
            this.start()
        }
    }

    /**
     * UNDECIDED until a direction is chosen; PAGER leaves the gesture to the parent; DISMISS moves
     * the view; PAN moves the content.
     */
    private enum class TouchMode { UNDECIDED, PAGER, DISMISS, PAN }

    private companion object {
        /**
         * Largest zoom as a multiple of baseScale; pinches may briefly exceed it by 15%.
         */
        const val MAX_RELATIVE_SCALE = 6f
    }
}
