/*
 * Resolves the typeface for a font key and, if settings still request that key, records it and
 * refreshes the reader.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.toast

/**
 * 按 key 解析字体并写入 UI。
 *
 * 仅当 viewModel 的当前 fontKey 仍是请求的 key 时才采用解析结果，否则丢弃。
 */
suspend fun ReaderActivity.resolveFontAndApply(key: String) {
    val tf = fontCatalog.resolve(key)
    if (viewModel.settings.value.fontKey != key) return
    resolvedFontKey = key
    if (key.startsWith("local:") && key in fontCatalog.unavailableFonts.value) {
        toast(R.string.reader_font_load_failed)
    }
    // Comparing typefaces skips applySettings when the resolved typeface is already applied.
    if (tf != resolvedTypeface) {
        resolvedTypeface = tf
        applySettings()
    }
}
