package com.telviza.xiaoxiaoshuo8.net

import java.io.File

/** 表单的一段：文本段只有 [value]；文件段带 [filename]、[contentType] 并从 [diskFile] 读取。 */
data class MultipartPart(
    val name: String,
    val value: String? = null,
    val filename: String? = null,
    val contentType: String? = null,
    val diskFile: File? = null,
)
