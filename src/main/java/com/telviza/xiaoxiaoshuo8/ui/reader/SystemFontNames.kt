/*
 * Reads an Android-style fonts.xml into a map from family name to font file and collection index,
 * and reads sfnt or TTC binaries either to pull a Chinese family name from the name table or to
 * check a face's structure. systemFontFiles works only on XML text. chineseFontName and
 * validSfntFace work on font files, which the caller must open or supply. The functions share no
 * state beyond the SFNT_VERSIONS constant.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import java.io.File
import java.io.RandomAccessFile
import java.io.StringReader
import java.nio.charset.StandardCharsets
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** sfnt 容器允许的版本标识：TrueType 1.0、'OTTO'、'true'。 */
val SFNT_VERSIONS = setOf(0x00010000, 0x4f54544f, 0x74727565)

/** 从字体文件（TTC 时取第 index 个字体）的 name 表中读取含汉字的中文字体名；读取失败或未找到时返回 null。 */
fun chineseFontName(file: File, index: Int): String? = runCatching {
    // runCatching turns any read past the end or other I/O failure into null, and use closes the
    // file on every path.
    RandomAccessFile(file, "r").use { raf -> findChineseName(raf, index) }
}.getOrNull()

/**
 * Expects the file pointer at byte 0. The computed offset is where the chosen face's table
 * directory starts, and the name table is then located through that directory.
 */
private fun findChineseName(raf: RandomAccessFile, index: Int): String? {
        // Support both TrueType collections ('ttcf') and a plain single sfnt face.
        val nameTableOffset = if (raf.readInt() == 0x74746366) {
            raf.skipBytes(4)
            val fontCount = raf.readInt().toLong() and 0xffff_ffffL
            if (index < 0 || index.toLong() >= fontCount || fontCount > 4096) return null
            // TTC offset entries start at byte 12, four bytes each, so index 2 is read at byte 20.
            raf.seek(12L + index * 4L)
            (raf.readInt().toLong() and 0xffff_ffffL)
        } else {
            if (index != 0) return null
            0L
        }
        // A face needs at least its 12-byte header inside the file before the table count can be
        // read.
        if (nameTableOffset < 0 || nameTableOffset + 12 > raf.length()) return null

        fun readAt(position: Long, length: Int): ByteArray =
            ByteArray(length).also { raf.seek(position); raf.readFully(it) }
        fun uint(bytes: ByteArray, offset: Int) =
            ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

        raf.seek(nameTableOffset + 4)
        val tableCount = raf.readUnsignedShort()
        // Directory entries are 16 bytes each after the 12-byte header, so a face at 0 with 10
        // tables needs a file of at least 172 bytes.
        if (tableCount > 4096 || nameTableOffset + 12L + tableCount * 16L > raf.length()) return null
        for (tableIndex in 0 until tableCount) {
            raf.seek(nameTableOffset + 12L + tableIndex * 16L)
            val tag = raf.readInt()
            raf.skipBytes(4)
            val genericTableOffset = raf.readInt().toLong() and 0xffff_ffffL
            val tableLength = raf.readInt().toLong() and 0xffff_ffffL
            // Only the name table is examined; every other directory entry is skipped.
            if (tag != 0x6e616d65) continue
            if (tableLength < 6 || tableLength > 1024 * 1024 ||
                genericTableOffset + tableLength > raf.length()
            ) return null
            val tableOffset = genericTableOffset
            val table = readAt(tableOffset, 6)
            val format = uint(table, 0)
            val count = uint(table, 2)
            val offset = uint(table, 4)
            // The name table header holds the format, record count and string-storage offset, and
            // each record is 12 bytes; e.g. count 5 needs tableLength of at least 66.
            if (format > 1 || count > 4096 || 6L + count * 12L > tableLength) return null
            val prioritizedNames = mutableListOf<Pair<Int, String>>()
            repeat(count) { recordIndex ->
                raf.seek(tableOffset + 6L + recordIndex * 12L)
                val platform = raf.readUnsignedShort()
                val encoding = raf.readUnsignedShort()
                val language = raf.readUnsignedShort()
                val nameId = raf.readUnsignedShort()
                val length = raf.readUnsignedShort()
                val delta = raf.readUnsignedShort()
                // Only Windows-platform Unicode records for family, full or typographic family
                // names are accepted, and each must have a whole number of UTF-16 units.
                if ((platform == 3 && (encoding == 1 || encoding == 10)) &&
                    (language and 0x3ff) == 4 && // primary language: Chinese
                    nameId in setOf(1, 4, 16) && length % 2 == 0 && length <= 4096 &&
                    offset + delta + length <= tableLength
                ) {
                    // The string bytes sit at the table start plus the storage offset plus the
                    // record's own offset.
                    raf.seek(tableOffset + offset + delta)
                    val bytes = ByteArray(length).also { raf.readFully(it) }
                    val candidate = String(bytes, StandardCharsets.UTF_16BE).trim()
                    // A name counts as Chinese only if it holds at least one character in the CJK
                    // Unified Ideographs block.
                    if (candidate.isNotBlank() && candidate.none(Char::isISOControl) &&
                        candidate.any { it.code in 0x4e00..0x9fff }
                    ) {
                        // Prefer name ID 16, then 1, then 4; within each, zh-CN (0x0804) first.
                        val idPriority = when (nameId) {
                            16 -> 0
                            1 -> 10
                            else -> 20
                        }
                        // The rank is the ID score plus 1 for non-zh-CN languages: ID 16 in zh-CN
                        // gives 0, ID 1 with language 0x0404 gives 11, and ID 4 in zh-CN gives 20.
                        prioritizedNames += (idPriority + if (language == 0x0804) 0 else 1) to candidate
                    }
                }
            }
            // The function returns at the first name table found, even when none of its names
            // qualified. On equal ranks, the name found first wins.
            return prioritizedNames.minByOrNull { it.first }?.second
        }
        return null
    }

/**
 * Parser errors are not caught here and reach the caller.
 */
fun systemFontFiles(xml: String): LinkedHashMap<String, SystemFontFile> {
    val document = DocumentBuilderFactory.newInstance()
        .newDocumentBuilder()
        .parse(InputSource(StringReader(xml)))
    val families = LinkedHashMap<String, SystemFontFile>()
    val familyNodes = document.getElementsByTagName("family")
    for (familyIndex in 0 until familyNodes.length) {
        val family = familyNodes.item(familyIndex) as Element
        // A family with no name is skipped, and a later family with the same name replaces the
        // earlier entry.
        val name = family.getAttribute("name").trim().takeIf { it.isNotEmpty() } ?: continue
        val fonts = family.getElementsByTagName("font")
        val candidates = (0 until fonts.length).map { fonts.item(it) as Element }
        val font = candidates.firstOrNull { it.getAttribute("weight") == "400" && it.getAttribute("style") != "italic" }
            ?: candidates.firstOrNull() ?: continue
        val filename = font.textContent.trim()
        // A missing or non-numeric index attribute falls back to face 0.
        val index = font.getAttribute("index").toIntOrNull() ?: 0
        families[name] = SystemFontFile(filename, index)
    }
    // alias 在所有 family 解析完成后处理，以便按 to 属性查到目标 family 的字体文件。
    val aliasNodes = document.getElementsByTagName("alias")
    for (index in 0 until aliasNodes.length) {
        val alias = aliasNodes.item(index) as Element
        val name = alias.getAttribute("name").trim()
        // The to attribute is matched untrimmed. Because the map grows during this loop, an alias
        // can resolve to an alias declared before it.
        val target = families[alias.getAttribute("to")] ?: continue
        // An alias never replaces an existing family or an earlier alias.
        if (name.isNotBlank() && name !in families) families[name] = target
    }
    return families
}

/** 严格验证 sfnt 容器（含 TTC 中的单个字体）：表目录边界、head 表魔数及 maxp 表，不只检查扩展名。 */
fun validSfntFace(file: RandomAccessFile, offset: Long): Boolean {
    if (offset < 0 || offset + 12 > file.length()) return false
    file.seek(offset)
    val scaler = file.readInt()
    if (scaler !in SFNT_VERSIONS) return false
    val tableCount = file.readUnsignedShort()
    // A face with zero tables or a directory running past the file end is rejected.
    if (tableCount !in 1..4096 || offset + 12 + tableCount * 16L > file.length()) return false
    var head = -1L
    var hasMaxp = false
    repeat(tableCount) { index ->
        file.seek(offset + 12 + index * 16L)
        val tag = file.readInt()
        file.skipBytes(4)
        val tableOffset = file.readInt().toLong() and 0xffff_ffffL
        val length = file.readInt().toLong() and 0xffff_ffffL
        // One table that runs past the end of the file rejects the whole face.
        if (tableOffset + length > file.length()) return false
        when (tag) {
            0x68656164 -> if (length >= 54) head = tableOffset // head
            0x6d617870 -> if (length >= 6) hasMaxp = true // maxp
        }
    }
    if (head < 0 || !hasMaxp) return false
    // head.magicNumber sits at byte 12 of the head table, which the 54-byte minimum guarantees is
    // readable.
    file.seek(head + 12)
    return file.readInt() == 0x5f0f3cf5 // head.magicNumber
}
