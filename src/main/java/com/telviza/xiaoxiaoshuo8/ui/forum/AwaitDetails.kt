/*
 * Awaits the Deferred's result; exceptions and cancellation propagate as await() does.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import kotlinx.coroutines.Deferred

internal suspend fun <T> Deferred<T>.awaitDetails(): T = await()
