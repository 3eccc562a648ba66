/*
 * Reacts to text edits, with the behaviour picked by classId. Id 0 keeps a SearchView's stored
 * query, buttons and query listener in step with the typed text. Any other id shows the Material
 * SearchView's clear button only while text is present. Only onTextChanged does any work; the
 * before and after callbacks do nothing for any id.
 */
package androidx.appcompat.widget

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent

/**
 * Copy of appcompat's SearchView$10 (classId 0) and material's search clear-button watcher (other
 * ids); kept out of the build. Its app branches now stand in RichBodyTextWatcher, SearchTextChanges.
 */
class `SearchView$10`(val target: KeyEvent.Callback, val classId: Int) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        when (classId) {
            0 -> return
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        when (classId) {
            0 -> {
                return
            }
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        when (classId) {
            0 -> {
                val adapter = target as SearchView
                // The query is stored first because the update calls below read mUserQuery.
                adapter.mUserQuery = adapter.mSearchSrcTextView.text
                val isEmpty = TextUtils.isEmpty(adapter.mUserQuery)
                adapter.updateSubmitButton(!isEmpty)
                // 8 is View.GONE. The voice button shows (0) only when it is enabled, the view is
                // expanded and the query is empty, and then the go button is hidden.
                var voiceVisibility = 8
                if (adapter.mVoiceButtonEnabled && !adapter.mIconified && isEmpty) {
                    adapter.mGoButton.visibility = 8
                    voiceVisibility = 0
                }
                adapter.mVoiceButton.visibility = voiceVisibility
                adapter.updateCloseButton()
                adapter.updateSubmitArea()
                // The listener fires only when the text differs from the last recorded text, so
                // repeating the same text gives no extra callback.
                if (adapter.mOnQueryChangeListener != null && !TextUtils.equals(s, adapter.mOldQueryText)) {
                    adapter.mOnQueryChangeListener.onQueryTextChange(s!!.toString())
                }
                // This is recorded after the listener call, so the check above always compares
                // against the previous text.
                adapter.mOldQueryText = s!!.toString()
            }
            else -> {
                (target as com.google.android.material.search.SearchView).clearButton.visibility =
                    if (s!!.length > 0) 0 else 8
            }
        }
    }
}
