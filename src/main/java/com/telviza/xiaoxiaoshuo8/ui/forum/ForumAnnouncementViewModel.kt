/*
 * Loads the detail of the announcement at one fixed url and exposes it as a StateFlow that moves
 * through Loading to Content or Error. init starts the first load. Later calls to load(true) pass
 * refresh to the repository and restart the request.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.model.ForumAnnouncementDetail
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ForumAnnouncementViewModel(
    private val repo: ForumRepository,
    private val url: String,
) : ViewModel() {
    private val _state = MutableStateFlow<UiState<ForumAnnouncementDetail>>(UiState.Loading)
    val state: StateFlow<UiState<ForumAnnouncementDetail>> = _state.asStateFlow()
    private var job: Job? = null

    init { load(false) }

    fun load(refresh: Boolean) {
        // Cancelling the previous request keeps a slower, older response from overwriting a newer
        // one.
        job?.cancel()
        _state.value = UiState.Loading
        job = viewModelScope.launch {
            // Cancellation, whether from the call above or from the view model's scope being
            // cleared, is rethrown rather than shown as an Error state.
            try { _state.value = UiState.Content(repo.announcement(url, refresh), false) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { _state.value = UiState.Error(e.toAppException().error) }
        }
    }
}
