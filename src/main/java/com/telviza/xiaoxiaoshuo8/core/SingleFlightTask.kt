package com.telviza.xiaoxiaoshuo8.core

/**
 * 运行一个同 key 单飞任务。
 */
suspend fun runSingleFlightTask(operation: suspend () -> Any?): Any? = operation()
