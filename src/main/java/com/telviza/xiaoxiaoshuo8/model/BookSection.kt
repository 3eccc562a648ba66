/*
 * Groups books under a titled section with one display style.
 */
package com.telviza.xiaoxiaoshuo8.model

/** 书城页面中的一个栏目（推荐 / 排行 / 搜索结果等）。 */
data class BookSection(
    val title: String,
    val books: List<Book>,
    val style: Style,
) {
    enum class Style { Cards, Compact, Ranked }
}
