/*
 * Fixed table of 40 named CSS colors for the editor, looked up by lowercase name and regrouped by
 * hue for display. namedColor normalizes its input before the lookup. Each Swatch turns its hex
 * string into an opaque ARGB int.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

object EditorPalette {
    val colors: List<Swatch> = listOf(
        Swatch("Black", "#000000"),
        Swatch("Sienna", "#A0522D"),
        Swatch("DarkOliveGreen", "#556B2F"),
        Swatch("DarkGreen", "#006400"),
        Swatch("DarkSlateBlue", "#483D8B"),
        Swatch("Navy", "#000080"),
        Swatch("Indigo", "#4B0082"),
        Swatch("DarkSlateGray", "#2F4F4F"),
        Swatch("DarkRed", "#8B0000"),
        Swatch("DarkOrange", "#FF8C00"),
        Swatch("Olive", "#808000"),
        Swatch("Green", "#008000"),
        Swatch("Teal", "#008080"),
        Swatch("Blue", "#0000FF"),
        Swatch("SlateGray", "#708090"),
        Swatch("DimGray", "#696969"),
        Swatch("Red", "#FF0000"),
        Swatch("SandyBrown", "#F4A460"),
        Swatch("YellowGreen", "#9ACD32"),
        Swatch("SeaGreen", "#2E8B57"),
        Swatch("MediumTurquoise", "#48D1CC"),
        Swatch("RoyalBlue", "#4169E1"),
        Swatch("Purple", "#800080"),
        Swatch("Gray", "#808080"),
        Swatch("Magenta", "#FF00FF"),
        Swatch("Orange", "#FFA500"),
        Swatch("Yellow", "#FFFF00"),
        Swatch("Lime", "#00FF00"),
        Swatch("Cyan", "#00FFFF"),
        Swatch("DeepSkyBlue", "#00BFFF"),
        Swatch("DarkOrchid", "#9932CC"),
        Swatch("Silver", "#C0C0C0"),
        Swatch("Pink", "#FFC0CB"),
        Swatch("Wheat", "#F5DEB3"),
        Swatch("LemonChiffon", "#FFFACD"),
        Swatch("PaleGreen", "#98FB98"),
        Swatch("PaleTurquoise", "#AFEEEE"),
        Swatch("LightBlue", "#ADD8E6"),
        Swatch("Plum", "#DDA0DD"),
        Swatch("White", "#FFFFFF"),
    )

    /**
     * Lowercase keys make lookups case-insensitive. displayGroups reads this map during object
     * initialization, so it must stay declared after it. getValue there throws for any group name
     * missing from colors; the groups as written cover all 40 swatches exactly once.
     */
    val byName: Map<String, Swatch> = colors.associateBy { it.cssName.lowercase() }

    /** Swatches grouped by hue for display. */
    val displayGroups: List<List<Swatch>> = listOf(
        listOf("Black", "DimGray", "SlateGray", "Gray", "Silver", "White"),
        listOf("DarkRed", "Red", "Pink"),
        listOf("Sienna", "DarkOrange", "SandyBrown", "Orange", "Wheat"),
        listOf("DarkOliveGreen", "Olive", "YellowGreen", "Yellow", "LemonChiffon"),
        listOf("DarkGreen", "Green", "SeaGreen", "Lime", "PaleGreen"),
        listOf("DarkSlateGray", "Teal", "MediumTurquoise", "PaleTurquoise", "Cyan"),
        listOf("Navy", "Blue", "RoyalBlue", "DeepSkyBlue", "LightBlue"),
        listOf("Indigo", "Purple", "DarkSlateBlue", "DarkOrchid", "Magenta", "Plum"),
    ).map { names -> names.map { byName.getValue(it.lowercase()) } }

    /**
     * Trims, lowercases and rewrites grey as gray before lookup, so " DarkSlateGrey " finds
     * DarkSlateGray; unknown names give null.
     */
    fun namedColor(value: String): Swatch? = byName[
        value.trim().lowercase().replace("grey", "gray")
    ]

    data class Swatch(
        val cssName: String,
        val hex: String,
    ) {
        /**
         * Sets full alpha over the RGB parsed after '#': #FF8C00 becomes 0xFFFF8C00, and toInt
         * keeps the low 32 bits, so the Int is negative.
         */
        val argb: Int get() = (0xFF000000L or hex.substring(1).toLong(16)).toInt()
    }
}
