/*
 * Helpers for MD5 hex keys and for emptying a cache directory's direct children.
 */
package com.telviza.xiaoxiaoshuo8.core

import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * `and` and `ushr` bind left to right, so a byte of -1 becomes 0xff, then 15 ('f') and 15 ('f').
 * The result is 32 lowercase hex digits.
 */
fun md5Hex(input: String): String =
    MessageDigest.getInstance("MD5").digest(input.toByteArray()).joinToString("") {
        "0123456789abcdef"[it.toInt() and 0xff ushr 4].toString() +
            "0123456789abcdef"[it.toInt() and 0x0f]
    }


/** 删除缓存目录下的文件；有删不掉的就抛 IOException。 */
internal fun clearCacheFiles(cacheDir: File) {
    // A missing directory counts as already cleared.
    if (!cacheDir.exists()) return
    val children = cacheDir.listFiles() ?: throw IOException("Cannot list cache directory")
    var failed = false
    children.forEach { child ->
        if (!child.delete() && child.exists()) failed = true
    }
    // Every child is tried before the error is thrown.
    if (failed) throw IOException("Some cache files could not be deleted")
}
