/*
 * Handles a tap on a quote card, either by passing the quote to a callback or by showing it in a
 * dialog.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.view.View
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class PostQuoteClickListener(
    private val useCallback: Boolean,
    private val onQuote: ((PostMessage.Quote) -> Unit)?,
    private val quote: PostMessage.Quote,
    private val quoteView: PostQuoteView,
    private val title: String
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // When useCallback is set and onQuote is null, the tap does nothing.
        if (useCallback) {
            onQuote?.invoke(quote)
            return
        }
        val dialog = MaterialAlertDialogBuilder(quoteView.context)
            .setTitle(title)
            .setMessage(listOf(quote.header, quote.body).filter(String::isNotBlank).joinToString("\n\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
        // Looked up after show() so the message view is in place; making it selectable lets users
        // copy the quote.
        dialog.findViewById<TextView>(android.R.id.message)?.setTextIsSelectable(true)
    }
}
