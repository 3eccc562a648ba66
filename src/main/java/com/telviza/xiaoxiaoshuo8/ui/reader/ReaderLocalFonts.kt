/*
 * Stores user-imported reader fonts as files in one directory and hands them out under keys of the
 * form "local:<id>". Each font is a pair of files: `<id>.font` holds the data and `<id>.name`
 * holds the label. import copies the stream to `<id>.tmp`, checks the header, runs the caller's
 * validate, writes the label and renames the temp file. label and file only look the files up by
 * key.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import android.graphics.Typeface
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import kotlin.random.Random

/** 用户导入的阅读字体：[directory] 下每个字体一对文件 `<id>.font` 与 `<id>.name`（显示名），key 为 `local:<id>`。 */
internal class ReaderLocalFonts(val directory: File) {

    /**
     * Strips the prefix and reads the `.name` file. Returns null when the file is missing or holds
     * only blank text.
     */
    fun label(key: String): String? =
        File(directory, key.removePrefix(PREFIX) + ".name").takeIf { it.isFile }?.readText()?.takeIf { it.isNotBlank() }

    fun file(key: String): File? = File(directory, key.removePrefix(PREFIX) + ".font").takeIf { it.isFile }

    /** 复制 [input] 为新字体；不是 sfnt/TTC 字体或 [validate] 失败时抛出，且不留下文件。 */
    fun import(input: InputStream, displayName: String, validate: (File) -> Typeface): ReaderFontOption {
        directory.mkdirs()
        // nextInt gives 0 to 0x7FFEFFFF, so the id runs from 65536 up to Int.MAX_VALUE and the sum
        // cannot overflow.
        val id = (Random.nextInt(0x7FFF0000) + 0x10000).toString()
        val temp = File(directory, "$id.tmp")
        try {
            temp.outputStream().use { input.copyTo(it) }
            require(isFontFile(temp)) { "not_a_font" }
            validate(temp)
            // For example, "Serif.ttf" gives "Serif". A name with nothing before its last dot
            // falls back to the id.
            val label = displayName.substringBeforeLast('.').ifBlank { id }
            File(directory, "$id.name").writeText(label)
            check(temp.renameTo(File(directory, "$id.font"))) { "font_unreadable" }
            return ReaderFontOption(PREFIX + id, label)
        } finally {
            // Runs on every path: after a rename it finds nothing, and after a failure it removes
            // the partial copy.
            temp.delete()
        }
    }

    /**
     * Any read error counts as not a font, because runCatching turns it into false.
     */
    private fun isFontFile(src: File): Boolean = runCatching {
        RandomAccessFile(src, "r").use { raf ->
            if (raf.length() < 12) false else {
                val magic = raf.readInt()
                if (magic == 0x74746366) { // ttcf
                    raf.skipBytes(4)
                    // Offsets and the count are read as unsigned 32-bit values.
                    val numFonts = raf.readInt().toLong() and 0xFFFFFFFFL
                    // A collection must list 1 to 256 faces, and its offset table (4 bytes each,
                    // starting at 12) must fit in the file.
                    if (numFonts !in 1L..256L || 12 + numFonts * 4 > raf.length()) false
                    else (0 until numFonts).map { i ->
                        raf.seek(12 + i * 4); raf.readInt().toLong() and 0xFFFFFFFFL
                    }.let { it.isNotEmpty() && it.all { offset -> validSfntFace(raf, offset) } }
                } else if (magic in SFNT_VERSIONS) validSfntFace(raf, 0) else false
            }
        }
    }.getOrDefault(false)

    private companion object {
        const val PREFIX = "local:"
    }
}
