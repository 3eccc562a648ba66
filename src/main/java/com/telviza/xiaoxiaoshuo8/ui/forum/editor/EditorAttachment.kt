/*
 * Value describing one editor attachment; by default it has no local path, remote URL or size.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

data class EditorAttachment(
    val aid: String,
    val filename: String?,
    val isImage: Boolean,
    val localPath: String = "",
    val size: Long = 0,
    val existing: Boolean = false,
    val remoteUrl: String = "",
)
