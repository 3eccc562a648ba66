package com.telviza.xiaoxiaoshuo8.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 逐本拉取书架上每本书的详情，更新缓存后交给书架判定是否有更新
internal suspend fun BookRepository.checkShelfUpdates(silent: Boolean): ShelfUpdateReport =
    withContext(Dispatchers.IO) {
        checkBookUpdates(shelf.tags.value.map { it.book.url }) { url ->
            val detail = fetchDetail(url)
            // 详情缓存只保留最近放入的 4 本，超出时从最早的一本开始移除
            synchronized(detailCache) {
                detailCache.put(url, detail)
                // A loop rather than one removal keeps the cap even if the map already held more
                // than four.
                while (detailCache.size > 4) {
                    detailCache.remove(detailCache.keys.first())
                }
            }
            catalogCache.put(url, detail, pinnedCatalogUrls())
            // Uses the shelf's URL in place of the one inside the fetched detail.
            shelf.applyUpdateCheck(detail.book.copy(url = url), detail.chapters.size, detail.lastChapterUrl, silent)
        }
    }
