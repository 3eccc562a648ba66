/*
 * Builds a post preview inside the given container. It has a header row with avatar, author and
 * time, a quote area that starts hidden, then a column with subject, body blocks, a horizontally
 * scrolling image strip and an attachment list, and a closing divider. The constructor wipes the
 * container and builds this tree once. The child views are public fields so other code can fill
 * them. clear() empties the per-post content (images, avatar, quotes, blocks, attachments) but
 * keeps the structure built in init.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.local.AvatarShape
import com.telviza.xiaoxiaoshuo8.model.ForumAccount
import com.telviza.xiaoxiaoshuo8.ui.base.dp
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader
import com.telviza.xiaoxiaoshuo8.ui.forum.PostBodyView

class PreviewPane(
    val container: LinearLayout,
    val imageLoader: ImageLoader,
    val account: () -> ForumAccount,
    val avatarShape: () -> AvatarShape,
) {
    val body = PostBodyView(imageLoader)
    /**
     * Starts GONE, and clear() hides it again, so the quote area is only visible once something
     * turns it on.
     */
    val quotes = LinearLayout(container.context).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = container.dp(12) }
    }
    /**
     * A fixed 40dp square pinned to the top of the header. The placeholder background shows until
     * an image is set, and center crop fills the square from images that are not square.
     */
    val avatar = ImageView(container.context).apply {
        layoutParams = LinearLayout.LayoutParams(container.dp(40), container.dp(40)).apply {
            gravity = Gravity.TOP
        }
        setBackgroundResource(R.color.placeholder_bg)
        contentDescription = context.getString(R.string.forum_avatar)
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
    /**
     * Single line with end ellipsis and no font padding, so the author and time lines fit tightly
     * beside the 40dp avatar.
     */
    val author = TextView(container.context).apply {
        textSize = 15f
        setTextColor(context.getColor(R.color.on_surface))
        typeface = Typeface.DEFAULT_BOLD
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
    }
    val time = TextView(container.context).apply {
        textSize = 11f
        setTextColor(context.getColor(R.color.text_tertiary))
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
    }
    /**
     * The subject wraps freely with a 1.2 line-spacing multiplier, unlike the single-line header
     * texts.
     */
    val subject = TextView(container.context).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = container.dp(12) }
        textSize = 16f
        setTextColor(context.getColor(R.color.on_surface))
        typeface = Typeface.DEFAULT_BOLD
        setLineSpacing(0f, 1.2f)
    }
    val blocks = LinearLayout(container.context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = container.dp(10) }
    }
    val images = LinearLayout(container.context).apply {
        orientation = LinearLayout.HORIZONTAL
    }
    /**
     * No overscroll effect and no scrollbar; the strip itself holds the image views that clear()
     * walks.
     */
    val imageScroll = HorizontalScrollView(container.context).apply {
        overScrollMode = View.OVER_SCROLL_NEVER
        isHorizontalScrollBarEnabled = false
        addView(
            images,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
    }
    val attachments = LinearLayout(container.context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = container.dp(6) }
    }

    init {
        val divider = View(container.context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, container.dp(1)).apply {
                topMargin = container.dp(12)
            }
            setBackgroundResource(R.color.divider)
        }
        // Removing existing children first means building a second pane on the same container
        // replaces the first instead of stacking under it.
        container.removeAllViews()
        container.addView(LinearLayout(container.context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Both header minimum heights match the avatar's 40dp, so the row and its centered
            // text column never collapse below the avatar.
            minimumHeight = container.dp(40)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            addView(avatar)
            addView(
                LinearLayout(container.context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = container.dp(40)
                    addView(
                        author,
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ),
                    )
                    addView(
                        time,
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ).apply { topMargin = container.dp(4) },
                    )
                },
                LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f,
                ).apply { marginStart = container.dp(10) },
            )
        })
        container.addView(quotes)
        container.addView(LinearLayout(container.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            addView(subject)
            addView(blocks)
            addView(imageScroll, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = container.dp(8) })
            addView(attachments)
        })
        container.addView(divider)
    }

    fun clear() {
        // Each image view goes to imageLoader.clear while still attached, because after
        // removeAllViews it can no longer be reached through images. The cast assumes every child
        // of images is an ImageView; any other view would throw ClassCastException.
        for (i in 0 until images.childCount) {
            imageLoader.clear(images.getChildAt(i) as ImageView)
        }
        images.removeAllViews()
        imageScroll.visibility = View.GONE
        // The avatar view stays in place and only goes to the loader's clear. The author, time and
        // subject texts are not reset here.
        imageLoader.clear(avatar)
        quotes.removeAllViews()
        quotes.visibility = View.GONE
        blocks.removeAllViews()
        attachments.removeAllViews()
    }
}
