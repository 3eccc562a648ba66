package com.telviza.xiaoxiaoshuo8.ui.forum

/** Order of a board's thread list; [orderBy] is Discuz's `orderby`, null for the board's default (last post). */
enum class ThreadSort(val orderBy: String?) {
    LastPost(null),
}
