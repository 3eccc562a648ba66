/*
 * Loads the forum index into a state flow of UI states. Each load() cancels the previous job,
 * bumps a generation counter, and shows Loading or keeps the old rows marked as refreshing. Inside
 * the coroutine, announcements load concurrently while the account refreshes, then the index is
 * fetched and merged with them by toRows. A result is written only if its generation is still
 * current, so an older job never overwrites a newer one.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class ForumViewModel(private val repo: ForumRepository) : ViewModel() {
    private val _state = MutableStateFlow<UiState<List<ForumRow>>>(UiState.Loading)
    val state = _state.asStateFlow()
    private var job: Job? = null
    private var requestGeneration = 0L
    init { load(refresh = false) }

    fun load(refresh: Boolean) {
        job?.cancel()
        val generation = ++requestGeneration
        val old = _state.value.contentOrNull as List<ForumRow>?
        _state.value = if (refresh && old != null) UiState.Content(old, refreshing = true) else UiState.Loading
        job = viewModelScope.launch {
            // On failure, fall back to the announcements already shown
            val newsDeferred = async {
                try { repo.announcements(refresh) } catch (e: CancellationException) { throw e } catch (_: Exception) { (old ?: emptyList<ForumRow>()).filterIsInstance<ForumRow.Announcements>().flatMap { it.items } }
            }
            // Account refresh failures are swallowed so they never block the index load;
            // cancellation still propagates.
            try { repo.refreshAccount() } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
            // A newer load() has started; drop this result
            if (generation != requestGeneration) return@launch
            try {
                val sections = repo.forumIndex()
                val news = newsDeferred.await()
                val rows = sections.toRows(news)
                // Checked again because forumIndex and await suspend, and a newer load can start
                // meanwhile.
                if (generation != requestGeneration) return@launch
                _state.value = if (rows.isEmpty()) UiState.Empty(null) else UiState.Content(rows, refreshing = false)
            } catch (e: CancellationException) { throw e } catch (e: Throwable) { if (generation == requestGeneration) _state.value = UiState.Error(e.toAppException().error) }
        }
    }
}
