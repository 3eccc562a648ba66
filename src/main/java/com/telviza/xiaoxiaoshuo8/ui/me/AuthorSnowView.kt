package com.telviza.xiaoxiaoshuo8.ui.me

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * 关于页的落雪层：[flakes] 随 [progress]（0..1）从顶部落到底部。
 */
class AuthorSnowView(context: Context) : View(context) {

    var progress: Float = 0f
    var flakes: List<Flake> = emptyList()
    var animator: ValueAnimator? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    fun stop() {
        animator?.cancel()
        animator = null
        flakes = emptyList()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (flake in flakes) {
            // A flake starts after its delay and falls the rest of the run.
            val t = ((progress - flake.delay) / (1f - flake.delay)).coerceIn(0f, 1f)
            if (t <= 0f) continue
            val y = -flake.size + t * (height + flake.size * 2)
            canvas.drawCircle(flake.x * width + flake.drift * t, y, flake.size / 2f, paint)
        }
    }

    /** [x] 0..1 of the width, [size] in px, [drift] px sideways over the fall, [delay] 0..0.15 of the run. */
    data class Flake(val x: Float, val size: Float, val drift: Float, val delay: Float)
}
