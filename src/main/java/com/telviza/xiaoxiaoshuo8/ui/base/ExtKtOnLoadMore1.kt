/*
 * Requests more items when a downward scroll brings a linear list close to its end.
 */
package com.telviza.xiaoxiaoshuo8.ui.base

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** 滚动到距底部 3 条内即回调加载更多。[canLoad] 返回 false 时跳过。 */
public fun RecyclerView.onLoadMore(
    canLoad: () -> Boolean,
    onLoad: () -> Unit,
) {
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            if (dy <= 0) return
            val lm = rv.layoutManager as? LinearLayoutManager ?: return
            val last = lm.findLastVisibleItemPosition()
            val count = rv.adapter?.itemCount ?: 0
            // For example, with 20 items and a last visible index of 17, the check passes because
            // 17 >= 17; every later scroll step checks again, so canLoad is what holds back
            // repeats.
            if (last >= count - 3 && canLoad()) onLoad()
        }
    })
}
