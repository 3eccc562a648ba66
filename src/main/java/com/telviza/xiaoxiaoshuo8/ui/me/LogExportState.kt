package com.telviza.xiaoxiaoshuo8.ui.me

import androidx.annotation.StringRes

/** Steps of a diagnostic log export: build the snapshot, pick a destination, write it. */
enum class LogExportPhase { Idle, Preparing, Ready, Choosing, Writing }

/** The export's phase and a one-off toast message, cleared once shown. */
data class LogExportState(
    val phase: LogExportPhase = LogExportPhase.Idle,
    @StringRes val message: Int? = null,
)
