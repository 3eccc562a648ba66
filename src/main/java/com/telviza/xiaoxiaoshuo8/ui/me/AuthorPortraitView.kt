/*
 * Draws a layered brush portrait from four drawables, all bounded to the 976×1090 art size and
 * scaled as one to the view width. onMeasure derives the height from the width with the same
 * ratio. onDraw reads breath, eyelid, poke and sway on every pass, but setting them does not
 * redraw, so callers must invalidate to animate.
 */
package com.telviza.xiaoxiaoshuo8.ui.me

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.telviza.xiaoxiaoshuo8.R

import kotlin.math.sin

/**
 * 毛笔立绘：四张图层叠放，像素对齐 976×1090 原稿。
 *
 * 驱动：
 * - [breath]：呼吸拉伸
 * - [eyelid]：眨眼遮罩
 * - [poke]：紧张程度（收缩 + 抽身）
 * - [sway]：发丝与胳膊的摇摆相位
 */
class AuthorPortraitView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** 呼吸强度 */
    var breath: Float = 0f

    /** 眨眼遮罩：0 睁开，1 闭合 */
    var eyelid: Float = 0f

    /** 紧张强度 */
    var poke: Float = 0f

    /** 摇摆相位，每增加 1 发丝摆动一周 */
    var sway: Float = 0f

    /**
     * Each drawable is mutated, so alpha changes such as the eyelid fade stay on this view's copy.
     */
    private val upper: Drawable = requireNotNull(
        ContextCompat.getDrawable(context, R.drawable.author_upper)
    ).mutate()
    private val closed: Drawable = requireNotNull(
        ContextCompat.getDrawable(context, R.drawable.author_upper_closed)
    ).mutate()
    private val hair: Drawable = requireNotNull(
        ContextCompat.getDrawable(context, R.drawable.author_hair_tips)
    ).mutate()
    private val arm: Drawable = requireNotNull(
        ContextCompat.getDrawable(context, R.drawable.author_arm)
    ).mutate()

    private val artScale: Float
        get() = ((width - inset * 2f) / 976f).coerceAtLeast(0f)

    private val upperScaleY: Float
        get() = 1f + breath * 0.0045f - poke * 0.027f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = resolveSize(suggestedMinimumWidth, widthMeasureSpec)
        val drawW = (w - inset * 2f).coerceAtLeast(0f)
        // Keeps the 976:1090 ratio, so a width of 488 asks for a height of 545.
        val h = (drawW * 1090f / 976f + inset * 2f).toInt()
        setMeasuredDimension(w, resolveSize(h, heightMeasureSpec))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val right = 976
        val bottom = 1090
        // Bounds stay in art pixels whatever the view size, because onDraw scales the canvas by
        // artScale instead.
        listOf(upper, closed, hair, arm).forEach { it.setBounds(0, 0, right, bottom) }
    }

    private val inset: Float get() = 0f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.translate(inset, inset)
        val scale = artScale
        canvas.scale(scale, scale)

        // 本体 + 呼吸拉伸
        val upperSy = upperScaleY
        canvas.save()
        // Pivoting at art point (476, 760.4) keeps that row still while the body stretches above
        // and below it.
        canvas.scale(1f + breath * 0.001f, upperSy, 476f, 760.4f)
        upper.draw(canvas)
        // 眨眼遮罩 alpha-lerp
        if (eyelid > 0f) {
            // The closed-eye layer fades in over the open one: eyelid 0.5 gives alpha 127. At
            // eyelid 0 the layer is skipped.
            val a = (eyelid * 255f).toInt().coerceIn(0, 255)
            closed.alpha = a
            closed.draw(canvas)
        }
        canvas.restore()

        // 发丝 wiggle
        canvas.save()
        canvas.scale(1f, 1f + breath * 0.0013f - poke * 0.008f, 476f, 760.4f)
        val phase = sway * Math.PI * 2.0
        // Rotation is in degrees: sway 0.25 puts the phase at π/2, so with poke 0 the hair tilts
        // 0.85°.
        val hairRot = poke * 0.35f + sin(phase).toFloat() * 0.85f
        canvas.rotate(hairRot, 480f, 640f)
        hair.draw(canvas)
        canvas.restore()

        // 胳膊摆动，频率为发丝的两倍
        canvas.save()
        canvas.scale(1f, 1f + breath * 0.0013f - poke * 0.008f, 720f, 660f)
        // sin(0.6) cancels sin(-0.6) at sway 0, so the arm starts at 0° plus the poke pull. It
        // completes a swing every 0.5 of sway.
        val armRot = (sin(0.6) + sin(phase * 2.0 - 0.6)).toFloat() * 0.55f - poke * 0.45f
        canvas.rotate(armRot, 720f, 660f)
        arm.draw(canvas)
        canvas.restore()

        canvas.restore()
    }
}
