package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.model.BookDetail
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BookRepository.exportBookTxtIo(detail: BookDetail): File = withContext(Dispatchers.IO) {
    try {
        exportDir.mkdirs()
        // Characters other than letters, digits, dot, underscore and hyphen become underscores;
        // the result is capped at 80 characters.
        val safeTitle = detail.book.title
            .replace("[^\\p{L}\\p{N}._-]".toRegex(), "_")
            .take(80)
            .ifBlank { "book" }
        // The unsigned hex hash of the URL keeps same-titled books apart; a hash of -1 gives
        // "ffffffff".
        val suffix = detail.book.url.hashCode().toUInt().toString(16)
        val target = File(exportDir, "${safeTitle}_$suffix.txt")
        // Writing to a temp file in the same directory and then renaming means a half-written
        // export never carries the target name.
        val temp = File.createTempFile("export-", ".tmp", exportDir)
        try {
            temp.bufferedWriter(Charsets.UTF_8).use { writer ->
                detail.chapters.forEach { chapter ->
                    val content = cache.get(chapter.url)
                        ?: throw IOException("缺少离线章节：${chapter.title}")
                    if (content.title.isNotBlank()) {
                        writer.write(content.title)
                        writer.write("\n\n")
                    }
                    content.paragraphs.forEach { paragraph -> writer.write(paragraph + "\n") }
                    writer.write("\n")
                }
            }
            if (!temp.renameTo(target)) throw IOException("无法写入导出文件")
        } catch (error: Throwable) {
            temp.delete()
            throw error
        }
        temp.delete()
        target
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        throw error.toAppException()
    }
}
