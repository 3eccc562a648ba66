package com.telviza.xiaoxiaoshuo8.model

/** 书城页面（一个分类）解析后的结构。 */
data class BookListPage(val sections: List<BookSection>)
