package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzParser
import com.telviza.xiaoxiaoshuo8.ui.base.dp
import com.telviza.xiaoxiaoshuo8.ui.base.withReadableColors
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader
import com.telviza.xiaoxiaoshuo8.ui.img.ImageViewerActivity
import org.jsoup.Jsoup

/**
 * Shows a post body: its message split by [PostBody] into quote cards, text and code blocks, and
 * its images as a row of thumbnails that open the viewer. Links go to [SafeUrlSpan] with
 * [onMessageLink]; a tapped quote card goes to [onQuote], or shows the quote in a dialog without it.
 */
class PostBodyView(
    val imageLoader: ImageLoader,
    val onMessageLink: ((String) -> Unit)? = null,
    val onQuote: ((PostMessage.Quote) -> Unit)? = null,
) {

    /** Renders [html]: its quote blocks as cards into [quotes], its other blocks into [blocks]. */
    fun bindMessage(quotes: LinearLayout, blocks: LinearLayout, html: String) {
        val parsed = arrayListOf<PostBody.Block>()
        val pending = StringBuilder()
        Jsoup.parseBodyFragment(html).body().childNodes().forEach { PostBody.extractWalk(0, parsed, pending, it) }
        PostBody.extractFlush(pending, parsed)
        val (quoteBlocks, messageBlocks) = parsed.partition { it.quote != null }
        bindBlocks(quotes, quoteBlocks.map(::messageBlock), false)
        bindBlocks(blocks, messageBlocks.map(::messageBlock), false)
    }

    /** One thumbnail per url; the row is hidden when there are none. A thumbnail opens the viewer there. */
    fun bindImages(scroll: HorizontalScrollView, images: LinearLayout, urls: List<String>) {
        for (i in 0 until images.childCount) (images.getChildAt(i) as? ImageView)?.let(imageLoader::clear)
        images.removeAllViews()
        scroll.visibility = if (urls.isEmpty()) View.GONE else View.VISIBLE
        urls.forEachIndexed { index, url ->
            val image = ImageView(images.context).apply {
                layoutParams = LinearLayout.LayoutParams(images.dp(96), images.dp(96)).apply { marginEnd = images.dp(8) }
                scaleType = ImageView.ScaleType.CENTER_CROP
                setOnClickListener { context.startActivity(ImageViewerActivity.intent(context, urls, index)) }
            }
            images.addView(image)
            if (url.startsWith("/")) imageLoader.loadFile(image, url) else imageLoader.load(image, url)
        }
    }

    /** A structural block of a message with its rendered text and the images it shows. */
    data class MessageBlock(val block: PostBody.Block, val text: CharSequence, val images: List<String>)

    /** One view per block: a quote card, a code view, or text with readable colours. */
    fun bindBlocks(container: LinearLayout, blocks: List<MessageBlock>, hasImages: Boolean) {
        container.removeAllViews()
        blocks.forEach { container.addView(blockView(container.context, it)) }
        container.visibility = if (blocks.isEmpty() && !hasImages) View.GONE else View.VISIBLE
    }

    /** Code keeps its plain text; other blocks are HTML, shown without inline images and with safe links. */
    private fun messageBlock(block: PostBody.Block): MessageBlock {
        if (block.code) return MessageBlock(block, block.text, emptyList())
        val body = Jsoup.parseBodyFragment(block.text).body()
        body.select("img").remove()
        val text = SpannableStringBuilder(HtmlCompat.fromHtml(body.html(), HtmlCompat.FROM_HTML_MODE_COMPACT))
        text.getSpans(0, text.length, URLSpan::class.java).forEach { span ->
            text.setSpan(SafeUrlSpan(span.url, onMessageLink), text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span))
            text.removeSpan(span)
        }
        return MessageBlock(block, text.trim(), DiscuzParser.extractMessageImages(block.text))
    }

    private fun blockView(context: Context, block: MessageBlock): View {
        val quote = block.block.quote
        return when {
            quote != null -> quoteCard(context, quote, block.block.children)
            block.block.code -> PostCodeView(context).apply { code = block.block.text }
            else -> PostTextView(context).apply {
                text = block.text.withReadableColors(context.getColor(R.color.surface), context.getColor(R.color.on_surface))
            }
        }
    }

    /** The quote's header, then its split-out child blocks or else its body text. */
    private fun quoteCard(context: Context, quote: PostMessage.Quote, children: List<PostBody.Block>): PostQuoteView {
        val card = PostQuoteView(context)
        val root = card.binding.root
        if (quote.header.isNotBlank()) {
            root.addView(TextView(context).apply {
                text = quote.header
                textSize = 12f
                setTextColor(context.getColor(R.color.text_secondary))
            })
        }
        if (children.isNotEmpty()) {
            children.forEach { root.addView(blockView(context, messageBlock(it))) }
        } else if (quote.body.isNotBlank()) {
            root.addView(TextView(context).apply {
                text = quote.body
                setTextColor(context.getColor(R.color.on_surface))
            })
        }
        card.contentDescription = listOf(quote.header, quote.body).filter(String::isNotBlank).joinToString("\n")
        card.setOnClickListener(PostQuoteClickListener(onQuote != null, onQuote, quote, card, context.getString(R.string.forum_quote)))
        card.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = card.dp(8) }
        return card
    }
}
