/*
 * Drives a forum login screen: it fetches a login challenge, decodes that challenge's captcha
 * image, submits the credentials and reports the result as one-shot events. Screen state is held
 * in state flows. The `challengeJob` field is shared by `loadChallenge` and `refreshCaptcha`, so
 * only the newest request clears `loading`. `init` starts the first challenge load. A captcha
 * refresh needs the current challenge's `seccodeHash`; without one it falls back to a full reload.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.data.ForumRepository
import com.telviza.xiaoxiaoshuo8.model.LoginChallenge
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader
import com.telviza.xiaoxiaoshuo8.ui.img.SVG_ROOT_RE
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class LoginViewModel(
    private val repo: ForumRepository,
    private val imageLoader: ImageLoader,
) : ViewModel() {

    private val _challenge = MutableStateFlow<LoginChallenge?>(null)
    val challenge: StateFlow<LoginChallenge?> = _challenge.asStateFlow()

    private val _captcha = MutableStateFlow<Bitmap?>(null)
    val captcha: StateFlow<Bitmap?> = _captcha.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _loadError = MutableStateFlow<AppError?>(null)
    val loadError: StateFlow<AppError?> = _loadError.asStateFlow()

    /**
     * There is no replay, so events emitted while nothing is collecting are lost; the buffer of 4
     * lets `emit` return without waiting for a slow collector.
     */
    private val _events = MutableSharedFlow<LoginEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<LoginEvent> = _events.asSharedFlow()

    /**
     * Holds the newest challenge or captcha-refresh coroutine; the `finally` blocks compare
     * against it to tell whether they are still current.
     */
    private var challengeJob: Job? = null

    private val _selectedQuestionId = MutableStateFlow("0")
    val selectedQuestionId: StateFlow<String> = _selectedQuestionId.asStateFlow()

    init {
        loadChallenge()
    }

    fun selectQuestion(id: String) {
        _selectedQuestionId.value = id
    }

    fun loadChallenge() {
        // Cancelling the previous request keeps a late response from overwriting the challenge
        // that this call is about to fetch.
        challengeJob?.cancel()
        _loading.value = true
        _loadError.value = null
        _challenge.value = null
        _captcha.value = null
        challengeJob = viewModelScope.launch {
            try {
                val c = withContext(Dispatchers.IO) { repo.loginChallenge() }
                _challenge.value = c
                // Picks the question with id "0" if present, otherwise the first question; an
                // empty list leaves the selection at "0".
                val question = c.securityQuestions.find { it.id == "0" }
                    ?: c.securityQuestions.firstOrNull()
                _selectedQuestionId.value = question?.id ?: "0"
                c.seccodeImageUrl?.let { loadCaptchaImage(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                _loadError.value = t.toAppException().error
            } finally {
                // Only the job still stored in `challengeJob` clears `loading`; a replaced job
                // finishing late would otherwise hide the spinner while the newer request runs.
                if (challengeJob === coroutineContext[Job]) _loading.value = false
            }
        }
    }

    private suspend fun loadCaptchaImage(url: String) {
        try {
            val bytes = withContext(Dispatchers.IO) { repo.seccodeImage(url) }
            val bitmap = withContext(Dispatchers.Default) {
                // SVG payloads can't be decoded into a bitmap
                if (bytes.size > 0) {
                    // Only up to the first 4096 bytes are read as text for the SVG check, so a
                    // 10000-byte payload is scanned through a 4096-byte head.
                    val head = String(bytes, 0, minOf(bytes.size, 4096), Charsets.UTF_8)
                    if (SVG_ROOT_RE.containsMatchIn(head)) {
                        return@withContext null
                    }
                }
                // `decodeByteArray` returns null for data it can't decode, including an empty
                // array, and that leads to the `Parse` error below.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
            if (bitmap != null) {
                _captcha.value = bitmap
            } else {
                _loadError.value = AppError.Parse
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Ignore failures for a captcha that has since been replaced
            if (_challenge.value?.seccodeImageUrl == url) {
                _loadError.value = e.toAppException().error
            }
        }
    }

    /**
     * A blank `seccode` is sent as no captcha, and the question id comes from the current
     * selection rather than from a parameter. A failed or rejected login asks for a new captcha
     * only when the challenge needed one.
     */
    fun login(
        username: String,
        password: String,
        challenge: LoginChallenge,
        seccode: String,
        answer: String,
    ) {
        _submitting.value = true
        viewModelScope.launch {
            var shouldRefresh = false
            try {
                repo.login(
                    username = username,
                    password = password,
                    challenge = challenge,
                    captcha = seccode.takeIf { it.isNotEmpty() },
                    questionid = _selectedQuestionId.value,
                    answer = answer,
                ).takeIf { it.isLoggedIn }?.let { _events.emit(LoginEvent.Success) }
                    ?: run {
                        _events.emit(LoginEvent.NotLoggedIn)
                        shouldRefresh = challenge.needCaptcha
                    }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                _events.emit(LoginEvent.Failed(t.toAppException().error))
                shouldRefresh = challenge.needCaptcha
            } finally {
                _submitting.value = false
            }
            // The refresh runs after `finally` has cleared `submitting`, because `refreshCaptcha`
            // returns early while `submitting` is still true.
            if (shouldRefresh) {
                refreshCaptcha()
            }
        }
    }

    /**
     * `modelClass` is ignored; every request gets a `LoginViewModel`, cast to `T` without a check.
     */
    class Factory(private val repo: ForumRepository, private val imageLoader: ImageLoader) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = LoginViewModel(repo, imageLoader) as T
    }

    /**
     * Does nothing while a load or a submit is in progress. Without a `seccodeHash` it cannot ask
     * for a fresh image, so it reloads the whole challenge instead.
     */
    fun refreshCaptcha() {
        if (_loading.value || _submitting.value) return
        val hash = _challenge.value?.seccodeHash
        if (hash == null) {
            loadChallenge()
            return
        }
        _loading.value = true
        _loadError.value = null
        _captcha.value = null
        challengeJob = viewModelScope.launch {
            try {
                val newUrl = withContext(Dispatchers.IO) { repo.refreshSeccode(hash) }
                if (newUrl != null) {
                    // `copy` keeps the rest of the challenge and swaps only the URL, so the
                    // stale-URL check in `loadCaptchaImage` compares against this new URL.
                    _challenge.value = _challenge.value?.copy(seccodeImageUrl = newUrl)
                    _captcha.value = null
                    loadCaptchaImage(newUrl)
                } else {
                    // A refresh that returns no URL is reported as a parse error and leaves the
                    // captcha empty.
                    _loadError.value = AppError.Parse
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                _loadError.value = t.toAppException().error
            } finally {
                if (challengeJob === coroutineContext[Job]) _loading.value = false
            }
        }
    }
}
