package com.telviza.xiaoxiaoshuo8.ui.img

/**
 * 把缓存里的图片/视频保存到系统媒体库。
 */
object MediaSaver {

    /**
     * Outcome of a save. Failed carries no reason.
     */
    sealed class Result {
        /** 保存成功：文件路径、可选的 content Uri，以及是否写入公共目录。 */
        class Saved(val path: String, val contentUri: String?, val publicDir: Boolean) : Result()
        object Failed : Result()
    }

}
