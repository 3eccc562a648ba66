/*
 * Builds a focusable quote card by inflating item_post_quote into a FrameLayout and exposing its
 * binding.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ItemPostQuoteBinding
import com.telviza.xiaoxiaoshuo8.ui.base.dp

class PostQuoteView(context: Context) : FrameLayout(context) {
    val binding: ItemPostQuoteBinding

    init {
        // Inflated without attaching so the returned view is the layout root, which is then added
        // and bound.
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.item_post_quote, this, false)
        addView(itemView)
        binding = ItemPostQuoteBinding.bind(itemView)
        // Keeps the card at least 40 dp tall, converted by dp().
        minimumHeight = dp(40)
        setBackgroundResource(R.drawable.bg_quote_card)
        isFocusable = true
        // The card is the single accessibility node and the inflated content is hidden from screen
        // readers, so the quote is announced as one item.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        itemView.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }
}
