/*
 * Maps each NightMode to the AppCompat default night mode and to its label resource. Both whens
 * have no else, so a new constant needs a branch in each.
 */
package com.telviza.xiaoxiaoshuo8.data.local

import androidx.appcompat.app.AppCompatDelegate
import com.telviza.xiaoxiaoshuo8.R

fun applyNightMode(mode: NightMode) {
    AppCompatDelegate.setDefaultNightMode(
        when (mode) {
            NightMode.System -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            NightMode.Light -> AppCompatDelegate.MODE_NIGHT_NO
            NightMode.Dark -> AppCompatDelegate.MODE_NIGHT_YES
        }
    )
}


val NightMode.labelRes: Int
    get() = when (this) {
        NightMode.System -> R.string.night_mode_system
        NightMode.Light -> R.string.night_mode_light
        NightMode.Dark -> R.string.night_mode_dark
    }
