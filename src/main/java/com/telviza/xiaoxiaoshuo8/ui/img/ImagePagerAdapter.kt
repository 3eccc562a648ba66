/*
 * Shows one full-screen zoomable page per URL and passes each page's gestures to the hosting
 * viewer activity. The activity owns the shared state: the dismissing flag, control visibility,
 * dragging state and root background. Binding records the position, sets an accessible description
 * and starts a load. The load callback then hides the spinner or shows the retry panel. Recycling
 * cancels the load and clears what a dismiss drag left on the image view.
 */
package com.telviza.xiaoxiaoshuo8.ui.img

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.animationsEnabled
import com.telviza.xiaoxiaoshuo8.ui.base.visible

/** 图片浏览页适配器：页内单击切换控件、下拉关闭由 [ImageViewerActivity] 协调。 */
class ImagePagerAdapter(
    private val imageLoader: ImageLoader,
    val urls: List<String>,
    private val budgetPx: Int,
    private val listener: ImageViewerActivity,
) : RecyclerView.Adapter<ImagePagerAdapter.PageHolder>() {

    inner class PageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ZoomableImageView = view.findViewById(R.id.page_image)
        val progress: View = view.findViewById(R.id.page_progress)
        val errorPanel: View = view.findViewById(R.id.page_error)
        /**
         * Stays -1 until the first bind, so a retry tapped before then makes load return without
         * fetching anything.
         */
        var boundPosition = -1

        init {
            image.onSingleTap = {
                if (!listener.dismissing) {
                    listener.setControlsVisible(!listener.controlsVisible, true)
                }
            }
            image.onDismissProgress = { listener.onDismissProgress(it) }
            // Setting dismissing first means a second fling during the exit animation is ignored.
            // With animations off, or with no current page view, the activity finishes at once.
            image.onDismiss = { vy ->
                if (!listener.dismissing) {
                    listener.dismissing = true
                    val v = listener.currentPageImageView()
                    if (v != null && animationsEnabled(listener)) {
                        val motion = DismissMotion(
                            v.translationY,
                            vy,
                            listener.binding.root.height,
                        )
                        val duration = motion.durationMillis
                        // A zero duration means there is nothing to animate, so the exit completes
                        // immediately instead of starting a zero-length animation.
                        if (duration == 0L) {
                            listener.finishDismissed()
                        } else {
                            v.animate()
                                .translationY(motion.targetY)
                                .alpha(0f)
                                .setStartDelay(0)
                                .setDuration(duration)
                                .setInterpolator(listener.dismissInterpolator(motion))
                                .setUpdateListener(listener.dismissUpdateListener(v))
                                .withEndAction(listener.dismissEndAction())
                                .start()
                        }
                    } else {
                        listener.finishDismissed()
                    }
                }
            }
            // The drag was released short of dismissing, so the opaque black root comes back and
            // the current control visibility is applied again, with false as the second argument
            // where a tap passes true.
            image.onDismissCancelled = {
                listener.draggingChrome = false
                listener.binding.root.setBackgroundColor(Color.BLACK)
                listener.setControlsVisible(listener.controlsVisible, false)
            }
            view.findViewById<View>(R.id.page_retry).setOnClickListener {
                load()
            }
        }

        fun load() {
            val pos = boundPosition
            // Covers unbound holders (-1) and positions past the end of the list.
            if (pos !in urls.indices) return
            visible(progress, true)
            visible(errorPanel, false)
            val url = urls[pos]
            // bindingAdapterPosition is read when the result arrives rather than captured earlier,
            // so a holder no longer bound (NO_POSITION) leaves its views alone. Only failures are
            // reported to the activity, with that current position.
            val cb: (ImageLoader.LoadResult) -> Unit = { result ->
                val p = bindingAdapterPosition
                if (p != RecyclerView.NO_POSITION) {
                    // 成功时只收起加载指示；失败时显示错误面板。
                    if (result !is ImageLoader.LoadResult.Failed) visible(progress, false) else showError(p)
                }
            }
            imageLoader.loadViewer(image, url, budgetPx, cb)
        }

        private fun showError(position: Int) {
            visible(progress, false)
            visible(errorPanel, true)
            listener.onPageLoadFinished(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder =
        PageHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_image_page, parent, false),
        )

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        // This must be stored before load(), which reads it; retry taps reuse the same value. For
        // example, position 2 of 5 builds the description from 3 and 5.
        holder.boundPosition = position
        // 为屏幕阅读器给出页码语义（图片本身无文字可依）。
        holder.image.contentDescription = holder.itemView.context.getString(
            R.string.image_viewer_image_description,
            position + 1,
            urls.size,
        )
        holder.load()
    }

    /**
     * The dismiss animation writes translationY and alpha on the page view, so without this reset
     * a reused holder would appear shifted or faded.
     */
    override fun onViewRecycled(holder: PageHolder) {
        // 取消在途加载。
        imageLoader.clear(holder.image)
        // 回收时清掉下拉关闭链残留的动画属性。
        holder.image.translationX = 0f
        holder.image.translationY = 0f
        holder.image.scaleX = 1f
        holder.image.scaleY = 1f
        holder.image.alpha = 1f
        holder.image.transitionName = null
    }

    override fun getItemCount(): Int = urls.size
}
