/*
 * Lays out the letter and the portrait by hand. onMeasure picks one scale so the art fits the
 * width, the height and the room the letter leaves. It then stores sceneTop and letterTop, which
 * onLayout uses to centre both children horizontally and the combined block vertically. The letter
 * overlaps the art from its y=760.4 row downward.
 */
package com.telviza.xiaoxiaoshuo8.ui.me

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.telviza.xiaoxiaoshuo8.R

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 立绘舞台：完全自管布局，字条叠在立绘原稿 y=760.4 处，整体在可用高度内垂直居中。
 */
class AuthorSceneLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * Both are written in onMeasure and read in onLayout, so they are valid only after a measure
     * pass.
     */
    var sceneTop = 0
    var letterTop = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        val letter = findViewById<View>(R.id.author_letter)
        val portrait = findViewById<View>(R.id.portrait)
        val gap = (16f * resources.displayMetrics.density).roundToInt()
        val maxW = min(w, (440f * resources.displayMetrics.density).roundToInt())
        val widthSp = MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.EXACTLY)
        letter.setPadding(gap, gap, gap, gap)
        // This first pass, with plain padding, only finds the letter's height so the space left
        // for the art can be sized.
        letter.measure(widthSp, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        val bodyH = (h - letter.measuredHeight).coerceAtLeast(0)
        // 缩放取宽度、总高度、字条之外余下高度（760.4 + 80）三者约束的最小值
        val su = min(
            maxW / 976f,
            min(h / 1090f, bodyH / 840.4f),
        )
        val upperW = (976 * su).roundToInt()
        val upperH = (1090 * su).roundToInt()
        // 字条顶边对齐立绘原稿 y=760.4
        letterTop = (760.4f * su).roundToInt()
        // The letter is measured again with an extra top padding of 80 art pixels at scale su, the
        // same 80 that the 840.4 divisor reserves. At density 2 with a 1000 px width, maxW is 880,
        // so when the width is the tightest limit su ≈ 0.90 and letterTop is 686.
        letter.setPadding(gap, (su * 80f).roundToInt() + gap, gap, gap)
        letter.measure(widthSp, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))

        portrait.measure(
            MeasureSpec.makeMeasureSpec(upperW, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(upperH, MeasureSpec.EXACTLY),
        )
        val content = max(upperH, letterTop + letter.measuredHeight)
        sceneTop = ((h - content) / 2).coerceAtLeast(0)
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val letter = findViewById<View>(R.id.author_letter)
        val portrait = findViewById<View>(R.id.portrait)
        val lx = (width - letter.measuredWidth) / 2
        letter.layout(
            lx,
            sceneTop + letterTop,
            lx + letter.measuredWidth,
            sceneTop + letterTop + letter.measuredHeight,
        )
        val px = (width - portrait.measuredWidth) / 2
        portrait.layout(
            px,
            sceneTop,
            px + portrait.measuredWidth,
            sceneTop + portrait.measuredHeight,
        )
    }
}
