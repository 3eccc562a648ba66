/*
 * GridLayout that fits as many fixed-width cells per row as the measured width allows, never more
 * than the preferred column count. Each measure pass recomputes the count. When the count changes,
 * it reassigns every child's row and column by index before GridLayout measures them.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import android.view.ContextThemeWrapper
import android.widget.GridLayout

class EditorColorGrid(
    context: ContextThemeWrapper,
    private val cellSize: Int,
    private val preferredColumns: Int,
) : GridLayout(context) {
    init {
        columnCount = preferredColumns
        useDefaultMargins = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Unspecified width keeps preferredColumns; otherwise, e.g. 250px inner width with
        // cellSize 48 gives 250 / 48 = 5 columns, clamped to 1..preferredColumns.
        val columns = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            preferredColumns
        } else {
            val available = (
                MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
                ).coerceAtLeast(0)
            (available / cellSize).coerceIn(1, preferredColumns)
        }
        if (columns != columnCount) {
            // Widen before re-placing children; narrow only after they have been re-placed.
            if (columns > columnCount) {
                columnCount = columns
            }
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                // Every child must carry GridLayout.LayoutParams, or this cast throws.
                val params = child.layoutParams as LayoutParams
                // Row-major placement: with 5 columns, child 7 goes to row 1, column 2.
                params.rowSpec = spec(index / columns, CENTER)
                params.columnSpec = spec(index % columns, CENTER)
                child.layoutParams = params
            }
            columnCount = columns
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
