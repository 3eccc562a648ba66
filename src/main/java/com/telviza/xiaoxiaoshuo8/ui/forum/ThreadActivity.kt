package com.telviza.xiaoxiaoshuo8.ui.forum

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.doOnPreDraw
import androidx.recyclerview.widget.LinearLayoutManager
import com.telviza.xiaoxiaoshuo8.databinding.ActivityThreadBinding
import com.telviza.xiaoxiaoshuo8.ui.base.dp

class ThreadActivity : AppCompatActivity() {

    data class ListAnchor(val pid: String, val offset: Int)

    private val viewModel: ThreadViewModel by viewModels()
    private lateinit var binding: ActivityThreadBinding
    private lateinit var adapter: PostAdapter
    private var pendingEditAnchor: ListAnchor? = null

    /** Waits for layout, then restores the saved anchor or scrolls to the target post id. */
    private fun scrollAfterLayout(target: String?, preservePosition: Boolean, fromComment: Boolean) {
        // Runs once, before the next frame, so adapter contents and recycler height are already
        // laid out.
        binding.recycler.doOnPreDraw {
            if (preservePosition) {
                restoreListAnchor(pendingEditAnchor)
                // The anchor is consumed once; clearing it stops a later layout from restoring it
                // again.
                pendingEditAnchor = null
                return@doOnPreDraw
            }
            if (fromComment && !target.isNullOrBlank()) {
                val currentList = adapter.currentList
                // Slides directly only when the target is already loaded; otherwise falls through
                // to positional scrolling.
                if (currentList.isNotEmpty() && currentList.any { it.post.pid == target }) {
                    slideToPost(target)
                    return@doOnPreDraw
                }
            }

            val lm = binding.recycler.layoutManager as LinearLayoutManager
            val pid = target?.takeIf { it.isNotBlank() }
            val index = if (pid != null) {
                adapter.currentList.indexOfFirst { it.post.pid == pid }
            } else {
                -1
            }
            // Index 0 or -1 (blank or missing target) takes the top-of-list path below.
            if (index > 0) {
                // Puts the target 64dp above the bottom edge, e.g. height 1920px at density 3
                // gives offset 1728.
                val offset = binding.recycler.height - dp(binding.recycler, 64)
                lm.scrollToPositionWithOffset(index, offset)
                val recycler = binding.recycler
                // A second pre-draw waits until the jump has been laid out before sliding.
                recycler.doOnPreDraw { slideToPost(target, fromComment) }
                return@doOnPreDraw
            }

            lm.scrollToPositionWithOffset(0, 0)
            if (!target.isNullOrBlank()) {
                val recycler = binding.recycler
                recycler.doOnPreDraw { slideToPost(target, fromComment) }
            }
        }
    }
}
