package com.telviza.xiaoxiaoshuo8.ui.reader

/** Geometry used when cutting chapter text into pages. */
data class LayoutSpec(
    val width: Float,
    val height: Float,
    val measurer: PaintTextMeasurer,
    val paragraphSpacing: Float,
    /** Space between the title lines and body text on a chapter's first page. */
    val titleSpacing: Float,
    val titleMeasurer: PaintTextMeasurer,
) {
    /** Everything that can change line breaks or contiguous offsets; foreground color is not included. */
    val key: String = "$width|$height|$paragraphSpacing|$titleSpacing|${measurer.signature}|${titleMeasurer.signature}"
}
