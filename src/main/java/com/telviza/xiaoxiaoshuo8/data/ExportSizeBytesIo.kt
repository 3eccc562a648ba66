package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BookRepository.exportSizeBytesIo(): Long = withContext(Dispatchers.IO) {
    try {
        // A null listing, such as for a missing directory, counts as zero; subdirectories add
        // nothing.
        exportDir.listFiles().orEmpty().sumOf { file -> if (file.isFile) file.length() else 0L }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        throw error.toAppException()
    }
}
