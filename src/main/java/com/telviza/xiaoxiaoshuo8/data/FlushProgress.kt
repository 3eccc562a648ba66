package com.telviza.xiaoxiaoshuo8.data

/**
 * Writes at once, with no delay, and leaves progressFlushScheduled unchanged.
 */
internal suspend fun BookRepository.flushProgress(){
    progress.flush()
}
