/*
 * Carries one text edit as a start index, a before count and the inserted string.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

data class EditorTextChange(
    val start: Int,
    val before: Int,
    val inserted: String,
)
