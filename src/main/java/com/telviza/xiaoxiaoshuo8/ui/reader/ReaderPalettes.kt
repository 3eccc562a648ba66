/*
 * Maps each ReaderTheme to a ReaderPalette built from app colour resources. The four light themes
 * share the light bar colours through light, and Night builds its palette directly with the dark
 * bar colours.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import androidx.appcompat.app.AppCompatActivity
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.local.ReaderTheme

/**
 * The `when` covers every theme listed here, and each call resolves the colours from the given
 * activity.
 */
fun ReaderTheme.palette(activity: AppCompatActivity): ReaderPalette = when (this) {
    ReaderTheme.Paper -> light(activity.getColor(R.color.reader_paper_bg), activity.getColor(R.color.reader_paper_text), activity)
    ReaderTheme.Green -> light(activity.getColor(R.color.reader_green_bg), activity.getColor(R.color.reader_green_text), activity)
    ReaderTheme.Blue -> light(activity.getColor(R.color.reader_blue_bg), activity.getColor(R.color.reader_blue_text), activity)
    ReaderTheme.Sepia -> light(activity.getColor(R.color.reader_sepia_bg), activity.getColor(R.color.reader_sepia_text), activity)
    // This is the only palette built with false as its first argument.
    ReaderTheme.Night -> ReaderPalette(
        false,
        activity.getColor(R.color.reader_night_bg),
        activity.getColor(R.color.reader_night_text),
        activity.getColor(R.color.reader_bar_dark),
        activity.getColor(R.color.reader_bar_dark_text),
    )
}


/**
 * Pairs a theme's background and text colours with the shared light bar colours, and passes true
 * as the first argument.
 */
fun light(bg: Int, text: Int, activity: AppCompatActivity) =
    ReaderPalette(true, bg, text, activity.getColor(R.color.reader_bar_light), activity.getColor(R.color.reader_bar_light_text))
