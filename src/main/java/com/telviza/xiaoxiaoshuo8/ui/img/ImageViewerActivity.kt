/*
 * Shows the image URLs passed in the intent in a full-screen horizontal pager, with a page
 * counter, a close button and a save button. The pager adapter gets the image loader, the URL
 * list, the longer screen side and this activity. The public methods are hooks for controls
 * visibility, drag-to-dismiss fading and animation, and page load failure, and they act on the
 * shared binding and flags. Saving copies the loader's cached file for the current URL into the
 * Pictures collection on the IO dispatcher, then reports the result with a toast.
 */
package com.telviza.xiaoxiaoshuo8.ui.img

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ActivityImageViewerBinding
import com.telviza.xiaoxiaoshuo8.ui.base.animateOverlayVisibility
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.isImageContentType
import com.telviza.xiaoxiaoshuo8.ui.base.mimeOf
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 全屏看图：左右翻页，单击切换控件，下拉关闭，可保存到相册。 */
class ImageViewerActivity : AppCompatActivity() {

    lateinit var binding: ActivityImageViewerBinding
    var dismissing = false
    /**
     * Remembers the last requested controls visibility; onDismissProgress fades the controls only
     * while this is true.
     */
    var controlsVisible = true
    var draggingChrome = false

    /**
     * A missing extra gives an empty list, so the pager has no pages and saveCurrent returns at
     * once.
     */
    private val urls: List<String> by lazy { intent.getStringArrayListExtra("urls").orEmpty() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val metrics = resources.displayMetrics
        // The longer side is passed, e.g. 2400 on a 1080x2400 screen, so the adapter gets the same
        // size bound in either orientation.
        binding.pager.adapter = ImagePagerAdapter(container().imageLoader, urls, maxOf(metrics.widthPixels, metrics.heightPixels), this)
        binding.pager.offscreenPageLimit = 1
        binding.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                binding.counter.text = getString(R.string.image_viewer_counter, position + 1, urls.size)
                // Selecting a page always re-enables saving, because onPageLoadFinished disables
                // it only for the page that was current when a load failed.
                binding.save.isEnabled = true
            }
        })
        // Only on first creation; after recreation the pager keeps its restored page instead of
        // jumping back to the intent's index.
        if (savedInstanceState == null) binding.pager.setCurrentItem(intent.getIntExtra("index", 0), false)
        binding.close.setOnClickListener { finish() }
        binding.save.setOnClickListener { saveCurrent() }
    }

    fun setControlsVisible(visible: Boolean, animate: Boolean) {
        controlsVisible = visible
        binding.controls.animateOverlayVisibility(visible, opensUpward = true, fromCurrent = animate)
    }

    /** While the page is dragged down the background and the controls fade with the distance. */
    fun onDismissProgress(dy: Float) {
        draggingChrome = true
        // The value is clamped to at least 1 so the division below cannot be by zero before
        // layout.
        val height = binding.root.height.coerceAtLeast(1)
        // For example, a drag of -300 px on a 1200 px root gives fraction 0.25. That sets
        // background alpha to 191 and controls alpha to 0.75.
        val fraction = (abs(dy) / height).coerceIn(0f, 1f)
        binding.root.setBackgroundColor(Color.argb(((1f - fraction) * 255).toInt(), 0, 0, 0))
        if (controlsVisible) binding.controls.alpha = 1f - fraction
    }

    fun currentPageImageView(): View? {
        // ViewPager2 holds its pages in an inner RecyclerView; null comes back if that child is
        // missing or the current page is not bound.
        val pages = binding.pager.getChildAt(0) as? RecyclerView ?: return null
        return (pages.findViewHolderForAdapterPosition(binding.pager.currentItem) as? ImagePagerAdapter.PageHolder)?.image
    }

    fun finishDismissed() {
        finish()
        // The zero transition drops the exit animation, since the dismiss animation has already
        // moved the page away.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    /** Starts at the finger's speed ([DismissMotion.initialSlope]) and eases out to rest. */
    fun dismissInterpolator(motion: DismissMotion): TimeInterpolator = TimeInterpolator { t ->
        val slope = motion.initialSlope
        // Hermite ease: value 0 at t=0 and 1 at t=1, with starting slope equal to initialSlope and
        // ending slope 0. For example, slope 2 at t=0.5 gives 2*0.125+0.5 = 0.75.
        slope * (t * t * t - 2 * t * t + t) + (3 * t * t - 2 * t * t * t)
    }

    /**
     * On each frame the view's current translationY is read back, so the fade follows the animated
     * position.
     */
    fun dismissUpdateListener(view: View): ValueAnimator.AnimatorUpdateListener =
        ValueAnimator.AnimatorUpdateListener { onDismissProgress(view.translationY) }

    fun dismissEndAction(): Runnable = Runnable { finishDismissed() }

    /** Called when a page failed to load; the current page then has nothing to save. */
    fun onPageLoadFinished(position: Int) {
        // A failed load on a neighbouring page changes nothing here; selecting that page later
        // re-enables saving through onPageSelected.
        if (position == binding.pager.currentItem) binding.save.isEnabled = false
    }

    private fun saveCurrent() {
        // If the current index is out of range, for example with an empty list, nothing is saved.
        val url = urls.getOrNull(binding.pager.currentItem) ?: return
        val loader = container().imageLoader
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // The cache is looked up by the normalized URL; if no file is cached, the result
                // is null and the failure toast is shown.
                val file = loader.cachedFile(normalizeImageUrl(url))
                // For "/a/pic.png?w=1" this gives "png"; a name without a dot gives "jpg"; take(5)
                // caps the length.
                val ext = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "jpg").take(5)
                // An extension that does not map to an image type falls back to "image/jpeg".
                val mime = mimeOf(ext).takeIf { it.isImageContentType() } ?: "image/jpeg"
                file?.let { MediaSaver.save(this@ImageViewerActivity, MediaSaver.Collection.Pictures, "IMG_${System.currentTimeMillis()}.$ext", mime, it) }
            }
            // Any result other than Saved, including null, shows the failure toast.
            toast(if (result is MediaSaver.Result.Saved) R.string.image_viewer_saved else R.string.image_viewer_save_failed)
        }
    }

    companion object {
        /**
         * The index is clamped into the list, so 5 with three URLs becomes 2, and an empty list
         * gives 0.
         */
        fun intent(context: Context, urls: List<String>, index: Int): Intent =
            Intent(context, ImageViewerActivity::class.java)
                .putStringArrayListExtra("urls", ArrayList(urls))
                .putExtra("index", index.coerceIn(0, (urls.size - 1).coerceAtLeast(0)))
    }
}
