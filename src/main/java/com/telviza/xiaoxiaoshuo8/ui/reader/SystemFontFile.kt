package com.telviza.xiaoxiaoshuo8.ui.reader

/** fonts.xml 中某个字体 family 对应的字体文件名及其在字体集合中的索引。 */
data class SystemFontFile(val filename: String, val index: Int)
