/*
 * Holds a reader font choice as a key plus its display label.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

data class ReaderFontOption(val key: String, val label: String)
