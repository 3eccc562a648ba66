/*
 * Refreshes the reader's font options through fontCatalog.refreshOptions, suspending while it
 * runs.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

/** 刷新阅读字体的候选项 */
internal suspend fun ReaderActivity.refreshFontCatalog() {
    fontCatalog.refreshOptions()
}
