package com.telviza.xiaoxiaoshuo8.data.discuz

/** 需要留诊断记录的请求种类。 */
enum class DiagOp { POST_SUBMIT, UPLOAD }
