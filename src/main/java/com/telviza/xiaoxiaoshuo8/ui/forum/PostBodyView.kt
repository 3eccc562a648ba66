package com.telviza.xiaoxiaoshuo8.ui.forum

import android.text.Spannable
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.text.HtmlCompat
import com.telviza.xiaoxiaoshuo8.ui.base.dp
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader

/** Shows a post body: its message as text blocks and its images as a row of thumbnails. */
class PostBodyView(val imageLoader: ImageLoader, val onMessageLink: (String) -> Unit = {}) {

    /** Renders [html] into [blocks]; [quotes] stays hidden, as the HTML already holds them. */
    fun bindMessage(quotes: LinearLayout, blocks: LinearLayout, html: String) {
        quotes.removeAllViews()
        quotes.visibility = View.GONE
        blocks.removeAllViews()
        blocks.addView(PostTextView(blocks.context).apply {
            text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
        })
    }

    /** One thumbnail per url; the row is hidden when there are none. */
    fun bindImages(scroll: HorizontalScrollView, images: LinearLayout, urls: List<String>) {
        for (i in 0 until images.childCount) (images.getChildAt(i) as? ImageView)?.let(imageLoader::clear)
        images.removeAllViews()
        scroll.visibility = if (urls.isEmpty()) View.GONE else View.VISIBLE
        urls.forEach { url ->
            val image = ImageView(images.context).apply {
                layoutParams = LinearLayout.LayoutParams(images.dp(96), images.dp(96)).apply { marginEnd = images.dp(8) }
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            images.addView(image)
            if (url.startsWith("/")) imageLoader.loadFile(image, url) else imageLoader.load(image, url)
        }
    }

    /** A structural block of a message with its rendered text and the images it shows. */
    data class MessageBlock(val block: PostBody.Block, val text: Spannable, val images: List<String>)

    /** One text view per block; code blocks are set in monospace. */
    fun bindBlocks(container: LinearLayout, blocks: List<MessageBlock>, hasImages: Boolean) {
        container.removeAllViews()
        blocks.forEach { block ->
            container.addView(PostTextView(container.context).apply {
                text = block.text
                if (block.block.code) typeface = android.graphics.Typeface.MONOSPACE
            })
        }
        container.visibility = if (blocks.isEmpty() && !hasImages) View.GONE else View.VISIBLE
    }
}
