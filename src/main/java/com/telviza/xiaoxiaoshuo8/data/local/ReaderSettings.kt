package com.telviza.xiaoxiaoshuo8.data.local

/**
 * 阅读器显示设置。
 */
data class ReaderSettings(
    val fontSizeSp: Int,
    val lineSpacing: Float,
    val paragraphSpacing: Float,
    val theme: ReaderTheme,
    val pageTurnMode: PageTurnMode,
    val volumeKeyTurnPage: Boolean,
    val fontKey: String,
)
