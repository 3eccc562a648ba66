package com.telviza.xiaoxiaoshuo8.ui.forum

/** What a downloaded file is, by its extension; the download list colours archives apart. */
enum class DownloadKind { ARCHIVE, OTHER }
