/*
 * Helpers that build the reader's font choices from system font families and imported fonts.
 */
package com.telviza.xiaoxiaoshuo8.ui.base

import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderFontOption

/** 系统字体在前、本地导入的在后；同一 key 只留第一个。 */
internal fun combineReaderFontOptions(system: List<ReaderFontOption>, local: List<ReaderFontOption>): List<ReaderFontOption> =
    (system + local).distinctBy { it.key }

/**
 * Captures the double-quoted name attribute of each family tag, even after other attributes. For
 * example, <family lang="zh" name="sans-serif"> gives sans-serif, and families without a name are
 * skipped.
 */
private val FAMILY_NAME = Regex("""<family\b[^>]*\bname\s*=\s*"([^"]+)"""")

/** `/system/etc/fonts.xml` 里带名字的字体族，按出现顺序、去重。 */
internal fun parseSystemFamilies(xml: String): List<String> =
    FAMILY_NAME.findAll(xml).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }.distinct().toList()

/** 没有中文名的系统字体族直接以族名显示。 */
internal fun systemFamilyLabel(family: String): String = family.trim()
