/*
 * String-keyed LRU bitmap cache weighing entries by byte count, so maxSize counts bytes.
 */
package com.telviza.xiaoxiaoshuo8.ui.img

import android.graphics.Bitmap
import android.util.LruCache

internal class BitmapMemoryCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}
