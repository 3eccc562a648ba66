/*
 * Shows forum announcements as a horizontal carousel that snaps to one page at a time, with a page
 * counter, automatic advancing, and touch handling shared with a parent that scrolls vertically.
 * Touch dispatch records the gesture direction, whether a finger is down and the time of the last
 * event. The auto-advance loop reads those values, together with `selected`, to decide whether to
 * move. The loop is started on attach and cancelled on detach. When scrolling settles, or when the
 * loop wraps to the start, select updates the counter and reports the page's url through
 * onSelected.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ItemForumAnnouncementBinding
import com.telviza.xiaoxiaoshuo8.databinding.ViewForumAnnouncementsBinding
import com.telviza.xiaoxiaoshuo8.model.ForumAnnouncement
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs

class ForumAnnouncementCarousel @JvmOverloads constructor(
    context: Context,
) : LinearLayout(context) {
    internal val binding = ViewForumAnnouncementsBinding.inflate(LayoutInflater.from(context), this)
    internal val manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    /**
     * Makes each fling settle on a single page, so the idle check in the scroll listener can find
     * a fully visible page.
     */
    private val snap = PagerSnapHelper()
    /** One page per announcement; a tap opens it through onClick. */
    internal val pages = object : RecyclerView.Adapter<PageHolder>() {
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            PageHolder(ItemForumAnnouncementBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            val item = items[position]
            holder.binding.title.text = item.title
            holder.binding.date.text = item.date
            // The listener captures the item bound at this moment, so a recycled holder reports
            // its newly bound announcement.
            holder.binding.root.setOnClickListener { onClick?.invoke(item) }
        }
    }
    /**
     * This is the index last passed to select, and the auto-advance loop counts its next page from
     * it.
     */
    internal var selected = 0
    private var autoAdvance: Job? = null
    /**
     * Holds the uptime in milliseconds of the last touch event. Auto-advance waits until
     * AUTO_ADVANCE_MS have passed since then.
     */
    internal var lastInteraction = 0L
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    /**
     * The direction is fixed once per gesture, as soon as movement passes the touch slop. It is
     * reset only on the next ACTION_DOWN.
     */
    private var directionChosen = false
    private var verticalGesture = false

    var items: List<ForumAnnouncement> = emptyList()
    var onSelected: ((String?) -> Unit)? = null
    var onClick: ((ForumAnnouncement) -> Unit)? = null

    init {
        orientation = VERTICAL
        binding.pager.layoutManager = manager
        binding.pager.adapter = pages
        binding.pager.itemAnimator = null
        snap.attachToRecyclerView(binding.pager)
        binding.pager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Only a fully visible page is selected. NO_POSITION, which occurs when no
                    // page is fully visible, is ignored.
                    manager.findFirstCompletelyVisibleItemPosition()
                        .takeIf { it != RecyclerView.NO_POSITION }
                        ?.let(::select)
                }
            }
        })
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touching = true
                downX = ev.x; downY = ev.y; directionChosen = false; verticalGesture = false
                // With two or more pages, the parent is kept from intercepting until the direction
                // is known. With one page or none, the parent keeps the gesture.
                parent?.requestDisallowInterceptTouchEvent(items.size > 1)
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = abs(ev.x - downX)
                val dy = abs(ev.y - downY)
                // For example, with a slop of 16, dx 20 and dy 12 choose horizontal, so the parent
                // stays blocked. With dy 20 and dx 20, the gesture is vertical and the parent may
                // take it.
                if (items.size > 1 && !directionChosen && maxOf(dx, dy) > touchSlop) {
                    directionChosen = true
                    verticalGesture = dy >= dx
                    parent?.requestDisallowInterceptTouchEvent(!verticalGesture)
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touching = false
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        // Every event, including each move, restarts the quiet period that auto-advance waits for.
        lastInteraction = SystemClock.uptimeMillis()
        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val owner = findViewTreeLifecycleOwner() ?: return
        // repeatOnLifecycle stops the loop below RESUMED and restarts it on resume. Without a
        // lifecycle owner, the carousel never advances by itself.
        autoAdvance = owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (isActive) {
                    delay(AUTO_ADVANCE_MS)
                    val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE)
                        as AccessibilityManager
                    // Advancing is skipped when there is one page or none, the view is hidden, a
                    // finger is down, a child has focus, touch exploration is on, the pager is
                    // scrolling, or the last touch was under 5 s ago.
                    if (items.size <= 1 ||
                        !isShown ||
                        touching ||
                        hasFocus() ||
                        accessibilityManager.isTouchExplorationEnabled ||
                        binding.pager.scrollState != RecyclerView.SCROLL_STATE_IDLE ||
                        SystemClock.uptimeMillis() - lastInteraction < AUTO_ADVANCE_MS
                    ) continue
                    val visible = Rect()
                    // Advancing happens only while the carousel's whole height is on screen.
                    if (!getGlobalVisibleRect(visible) || visible.height() < height) continue
                    // For example, with 3 items and selected 2, next is (2 + 1) % 3 = 0, which
                    // takes the wrap branch.
                    val next = (selected + 1) % items.size
                    if (next == 0) {
                        // Wrap to the first page without animating back through the others.
                        manager.scrollToPositionWithOffset(next, 0)
                        select(next)
                    } else {
                        // select is not called here. The scroll listener calls it once the smooth
                        // scroll goes idle.
                        binding.pager.smoothScrollToPosition(next)
                    }
                }
            }
        }
    }

    private var touching = false
    override fun onDetachedFromWindow() {
        autoAdvance?.cancel()
        autoAdvance = null
        // A gesture cut short by detaching never sends ACTION_UP, so the flag is cleared here to
        // let advancing resume after the view is attached again.
        touching = false
        super.onDetachedFromWindow()
    }

    /**
     * Once a gesture is judged vertical, this view intercepts and consumes it, so the pager no
     * longer scrolls sideways for the rest of that gesture.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) =
        verticalGesture || super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent) = verticalGesture || super.onTouchEvent(event)

    /**
     * The position is 0-based and the counter shows it 1-based, so position 0 of 4 is formatted
     * with 1 and 4. The counter is hidden for one page or none. onSelected runs only when position
     * is within items.
     */
    fun select(position: Int) {
        selected = position
        binding.pageIndicator.isVisible = items.size > 1
        binding.pageIndicator.text = context.getString(
            R.string.forum_announcement_page,
            position + 1,
            items.size,
        )
        binding.pageIndicator.contentDescription = context.getString(
            R.string.forum_announcement_page_description,
            position + 1,
            items.size,
        )
        items.getOrNull(position)?.let { onSelected?.invoke(it.url) }
    }

    private companion object {
        const val AUTO_ADVANCE_MS = 5_000L
    }

    class PageHolder(val binding: ItemForumAnnouncementBinding) : RecyclerView.ViewHolder(binding.root)
}
