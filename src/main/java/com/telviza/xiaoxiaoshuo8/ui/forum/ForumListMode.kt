package com.telviza.xiaoxiaoshuo8.ui.forum

/** What a forum list screen shows; Notices and PmList open the message centre instead. */
enum class ForumListMode {
    MyThreads,
    MyReplies,
    Favorites,
    Notices,
    PmList,
    Search,
}
