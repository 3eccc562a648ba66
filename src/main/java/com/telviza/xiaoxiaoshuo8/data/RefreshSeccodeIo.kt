package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Cancellation is rethrown unwrapped; any other failure becomes an app exception via
 * toAppException.
 */
internal suspend fun ForumRepository.refreshSeccodeIo(idhash: String): SeccodeChallenge = withContext(Dispatchers.IO) { try { api.seccodeImageUrl(idhash) } catch (e: CancellationException) { throw e } catch (t: Throwable) { throw t.toAppException() } }
