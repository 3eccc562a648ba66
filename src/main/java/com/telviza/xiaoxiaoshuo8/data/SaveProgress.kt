package com.telviza.xiaoxiaoshuo8.data

import kotlinx.coroutines.delay

internal suspend fun BookRepository.saveProgress(){
    // 节流落盘：延迟 1.5s 后清除调度标记并写盘，窗口内多次更新合并为一次。
    delay(1_500)
    // The flag is cleared before writing, so a new save can be scheduled while this flush runs.
    progressFlushScheduled.set(false)
    progress.flush()
}
