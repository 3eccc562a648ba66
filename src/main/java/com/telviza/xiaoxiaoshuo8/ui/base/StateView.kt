/*
 * Shows a progress spinner, a message and a retry button for loading, empty and error UiStates
 * over a caller's content view, and hides itself for Content. render maps each state to show and
 * sets the optional content view to the opposite visibility of this overlay. The retry button
 * appears only when onRetry is already set at the time show runs.
 */
package com.telviza.xiaoxiaoshuo8.ui.base

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.toText
import com.telviza.xiaoxiaoshuo8.databinding.ViewStateBinding

class StateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val binding = ViewStateBinding.inflate(LayoutInflater.from(context), this)
    var onRetry: (() -> Unit)? = null
        set(value) {
            field = value
            // The listener keeps the given value, so a null callback leaves a listener that does
            // nothing; whether the button is visible is decided in show.
            binding.stateRetry.setOnClickListener { value?.invoke() }
        }

    var messageColor: Int? = null
        set(value) {
            field = value
            // A null color leaves the current text color as it is.
            value?.let { binding.stateMessage.setTextColor(it) }
        }

    fun render(state: UiState<*>, content: View? = null, emptyMessage: String? = null) {
        when (state) {
            is UiState.Loading -> {
                show(message = null, loading = true, showRetry = false)
                content?.isVisible = false
            }
            is UiState.Content<*> -> {
                isVisible = false
                content?.isVisible = true
            }
            is UiState.Empty -> {
                // The message falls back from the state's own message to emptyMessage, then to the
                // default string resource.
                show(state.message ?: emptyMessage ?: context.getString(R.string.empty_default), loading = false, showRetry = true)
                content?.isVisible = false
            }
            is UiState.Error -> {
                show(state.error.toText(context), loading = false, showRetry = true)
                content?.isVisible = false
            }
        }
    }

    fun show(message: String?, loading: Boolean, showRetry: Boolean) {
        isVisible = true
        binding.stateProgress.isVisible = loading
        binding.stateMessageBox.isVisible = message != null
        binding.stateMessage.text = message.orEmpty()
        // Even when showRetry is true, the button stays hidden without a callback, and setting
        // onRetry afterwards does not reveal it.
        binding.stateRetry.isVisible = showRetry && onRetry != null
    }
}
