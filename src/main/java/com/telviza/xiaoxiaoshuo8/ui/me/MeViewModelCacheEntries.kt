package com.telviza.xiaoxiaoshuo8.ui.me

import com.telviza.xiaoxiaoshuo8.R

private suspend fun MeViewModel.collectCacheEntries(): List<CacheEntry> {
    val bookRepo = bookRepo
    return buildList {
        val chapterCount = bookRepo.cachedChapterCount()
        val chapterBytes = bookRepo.cacheSizeBytes()
        add(CacheEntry(CacheKind.CHAPTERS, R.string.me_cache_chapters, R.string.me_cache_chapters_detail, chapterCount, chapterBytes))

        val catalogCount = bookRepo.catalogCacheCount()
        val catalogBytes = bookRepo.catalogCacheSizeBytes()
        add(CacheEntry(CacheKind.CATALOGS, R.string.me_cache_catalogs, R.string.me_cache_catalogs_detail, catalogCount, catalogBytes))

        // listFiles() returns null when the directory is missing or unreadable, which counts as 0
        // bytes; only files directly inside it are summed.
        val imageBytes = imageLoader.diskDir.listFiles()?.sumOf { it.length() } ?: 0L
        // Images, web and exports report only a byte size, so their item count is 0.
        add(CacheEntry(CacheKind.IMAGES, R.string.me_cache_images, R.string.me_cache_images_detail, 0, imageBytes))

        // A client without a disk cache reports 0 bytes.
        val webBytes = http.diskCache?.size() ?: 0L
        add(CacheEntry(CacheKind.WEB, R.string.me_cache_web, R.string.me_cache_web_detail, 0, webBytes))

        val exportBytes = bookRepo.exportSizeBytes()
        add(CacheEntry(CacheKind.EXPORTS, R.string.me_cache_exports, R.string.me_cache_exports_detail, 0, exportBytes))
    }
}
