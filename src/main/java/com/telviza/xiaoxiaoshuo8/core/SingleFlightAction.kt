/*
 * One function object serves three unrelated callbacks, chosen by the private kind code that each
 * public constructor sets. The three arguments are stored untyped and cast back inside invoke.
 * Kind 0 drops a cache entry once a deferred task completes. Kind 1 renders the message center
 * from a pair of section states. The third constructor's callback handles an image load result.
 * Every branch returns Unit.
 */
package com.telviza.xiaoxiaoshuo8.core

import android.widget.ImageView
import coil.memory.RealStrongMemoryCache
import coil.util.DrawableUtils
import com.telviza.xiaoxiaoshuo8.ui.forum.MessageCenterActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.MessageCenterActivity.SectionViews
import com.telviza.xiaoxiaoshuo8.ui.forum.MessageSectionState
import com.telviza.xiaoxiaoshuo8.ui.img.BookCoverDrawable
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.DeferredCoroutine

class SingleFlightAction private constructor(
    private val kind: Int,
    private val arg0: Any?,
    private val arg1: Any?,
    private val arg2: Any?,
) : (Any?) -> Any? {

    constructor(cache: RealStrongMemoryCache, key: String, raw: DeferredCoroutine<*>) :
        this(0, cache, key, raw)

    constructor(self: MessageCenterActivity, messages: SectionViews, notices: SectionViews) :
        this(1, self, messages, notices)

    constructor(done: Ref.BooleanRef, view: ImageView, fallback: Lazy<BookCoverDrawable>) :
        this(3, done, view, fallback)

    /**
     * Any kind other than 0 or 1 falls through to the image branch.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val cache = arg0 as RealStrongMemoryCache
            val key = arg1 as String
            val raw = arg2 as DeferredCoroutine<*>
            // This only checks that the argument is a Throwable or null; its value is not used.
            p1 as Throwable?
            val map = cache.cache as HashMap<String, Any?>
            // 只移除仍指向本次任务的条目，避免误删之后新建的任务
            synchronized(map) {
                if (map[key] === raw) {
                    map.remove(key)
                }
            }
            Unit
        }
        1 -> {
            val (d1, d2) = p1 as Pair<MessageSectionState, MessageSectionState>
            val self = arg0 as MessageCenterActivity
            val messages = arg1 as SectionViews
            val notices = arg2 as SectionViews
            val b = self.binding
            // The spinner shows while either loaded section is refreshing. For example, messages
            // loaded and refreshing with notices not yet loaded gives true.
            b.swipe.isRefreshing = (d1.loaded && d1.refreshing) || (d2.loaded && d2.refreshing)
            messages.render(d1); notices.render(d2)
            Unit
        }
        else -> {
            val result = p1 as ImageLoader.LoadResult
            (arg0 as Ref.BooleanRef).element = false
            // Only a Failed result swaps in the fallback, and the Lazy builds the cover drawable
            // on first use.
            if (result is ImageLoader.LoadResult.Failed) {
                (arg1 as ImageView).setImageDrawable((arg2 as Lazy<BookCoverDrawable>).value)
            }
            Unit
        }
    }
}
