package com.telviza.xiaoxiaoshuo8.data.local

/** 阅读器背景主题，按 name() 存为 "theme"。 */
enum class ReaderTheme { Paper, Green, Blue, Sepia, Night }

/** 翻页方式，按 name() 存为 "turn"；默认 Cover。 */
enum class PageTurnMode { Cover, None, Scroll }
