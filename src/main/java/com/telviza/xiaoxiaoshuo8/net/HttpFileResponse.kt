/*
 * Holds the status code, content type and byte size of a downloaded file.
 */
package com.telviza.xiaoxiaoshuo8.net

import java.io.File

class HttpFileResponse(val code: Int, fileName: String?, val contentType: String?, file: File, val sizeBytes: Long)
