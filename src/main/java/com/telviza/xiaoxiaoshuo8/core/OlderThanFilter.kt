/*
 * FileFilter that accepts files modified strictly before the cutoff. lastModified returns 0 for a
 * missing file, so such a file is accepted.
 */
package com.telviza.xiaoxiaoshuo8.core

import java.io.File
import java.io.FileFilter

/** 选出最后修改时间早于截止时间的文件。 */
internal class OlderThanFilter(
    private val cutoffMillis: Long,
) : FileFilter {
    override fun accept(file: File): Boolean = file.lastModified() < cutoffMillis
}
