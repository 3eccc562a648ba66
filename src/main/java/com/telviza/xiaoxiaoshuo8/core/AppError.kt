/*
 * Closed set of failure outcomes; being sealed, a when over AppError can be exhaustive.
 * Payload-free cases are data objects, and the rest carry a status code, message, size limit or
 * detail.
 */
package com.telviza.xiaoxiaoshuo8.core

sealed class AppError {
    /**
     * Holds the HTTP status code as received.
     */
    data class Http(val code: Int) : AppError()
    /**
     * Discuz 网站层返回的失败消息（如"发送过于频繁"）。
     */
    data class Site(val message: String) : AppError()

    /**
     * 搜索冷却/限流拒绝，附带可选的重试等待秒数与论坛返回的消息。
     */
    data class SearchCooldown(val retryAfterSeconds: Int?, val message: String) : AppError()
    data object Parse : AppError()
    /** 响应超过大小上限而被拒绝。 */
    data class ResponseTooLarge(val maxBytes: Long) : AppError()
    data class Unknown(val detail: String?) : AppError()
    /** 网络不可达或连接中断。 */
    data object Network : AppError()
    /** 请求超时。 */
    data object Timeout : AppError()
    /** 未登录或会话失效。 */
    data object NeedLogin : AppError()
}
