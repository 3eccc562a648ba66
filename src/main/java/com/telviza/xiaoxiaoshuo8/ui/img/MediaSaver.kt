/*
 * Copies a cached file into shared storage. On Android 10 and newer it inserts a MediaStore row
 * marked pending, streams the bytes, then clears the pending flag. Older versions copy into the
 * app's own external files directory. Any exception on either path becomes Result.Failed, and only
 * the MediaStore path returns a content Uri.
 */
package com.telviza.xiaoxiaoshuo8.ui.img

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * 把缓存里的图片/视频保存到系统媒体库。
 */
object MediaSaver {

    /**
     * Saved.path is relative (directory/name) on the MediaStore path and absolute on the file-copy
     * path.
     */
    sealed class Result {
        /** 保存成功：文件路径、可选的 content Uri，以及是否写入公共目录。 */
        class Saved(val path: String, val contentUri: String?, val publicDir: Boolean) : Result()
        object Failed : Result()
    }

    enum class Collection(val directory: String) {
        Pictures(Environment.DIRECTORY_PICTURES),
        Downloads(Environment.DIRECTORY_DOWNLOADS),
    }

    /** 复制 [source] 到 [collection]：Android 10 起进公共媒体库，更早的系统进应用自己的外部目录。 */
    fun save(context: Context, collection: Collection, displayName: String, mime: String, source: File): Result =
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val table = if (collection == Collection.Pictures) {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI
                }
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, collection.directory)
                    // The pending flag hides the entry from other apps until the update below
                    // clears it after the copy.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                // A null insert returns Failed from save directly, because runCatching is inline.
                val item = resolver.insert(table, values) ?: return Result.Failed
                try {
                    resolver.openOutputStream(item)!!.use { out -> source.inputStream().use { it.copyTo(out) } }
                } catch (e: Exception) {
                    // The half-written row is deleted so a failed copy leaves no empty entry, then
                    // the exception is rethrown so runCatching yields Failed.
                    resolver.delete(item, null, null)
                    throw e
                }
                resolver.update(item, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                Result.Saved("${collection.directory}/$displayName", item.toString(), true)
            } else {
                // getExternalFilesDir returns null when external storage is unavailable.
                val dir = context.getExternalFilesDir(collection.directory) ?: return Result.Failed
                val target = File(dir, displayName)
                // An existing file with the same name is replaced.
                source.copyTo(target, overwrite = true)
                Result.Saved(target.path, null, false)
            }
        }.getOrDefault(Result.Failed)
}
