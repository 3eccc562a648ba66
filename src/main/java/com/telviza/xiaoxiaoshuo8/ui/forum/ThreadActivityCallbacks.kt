/*
 * Handles the thread screen's activity results, toolbar menu and pull-to-refresh. A reply result
 * either moves a stored draft into the quick reply box or shows the new post. An edit result
 * reloads the page that holds the edited post. A login result runs the action the login gate held
 * back, and a picker result uploads the chosen Uris. Menu items drive the view model's load and
 * navigation, and favorite actions run only through requireQuickLogin.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzSite
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.PostDraft

/**
 * Result, menu and refresh callbacks of [ThreadActivity]; activity results are picked by [classId].
 */
internal class ThreadActivityCallbacks(private val activity: ThreadActivity, private val classId: Int) :
    ActivityResultCallback<Any>, Toolbar.OnMenuItemClickListener,
    SwipeRefreshLayout.OnChildScrollUpCallback, SwipeRefreshLayout.OnRefreshListener {
    /**
     * classId picks the launcher. 1 is the reply result, 2 the edit result and 3 the login
     * result. 4 and any other index carry a list of Uris, uploaded with the flag true only for 4.
     */
    override fun onActivityResult(result: Any) {
        when (classId) {
            1 -> {
                val ar = result as ActivityResult
                if (ar.resultCode == android.app.Activity.RESULT_OK) {
                    val data = ar.data
                    // A true collapse extra takes the draft path below; any other OK result is
                    // handled as a finished reply.
                    if (data != null && data.getBooleanExtra("collapse", false)) {
                        val vm = activity.quickViewModel
                        val s = vm._state.value
                        // The draft is moved in only when the box is empty (no text, attachments
                        // or quote) and no earlier send has an unknown outcome, so nothing already
                        // in the box is overwritten.
                        if (s.message.isBlank() && s.attachments.isEmpty() && s.quoted == null && !vm._resultUnknown.value) {
                            val uid = vm.repo.account.value.uid
                            if (uid.isNotBlank()) {
                                // Example: uid 123 with a mode key of reply gives the key
                                // 123_reply.
                                val key = "${uid}_${vm.mode.key}"
                                val drafts = vm.drafts
                                // Take the stored draft into the quick reply box, leaving only its subject stored.
                                val d = drafts.read(key)
                                // Only when this write returns true is the draft loaded into the
                                // box. The restore below passes false as the third argument
                                // instead.
                                if (drafts.write(key, PostDraft(d.subject), true)) {
                                    vm.collapsedDraftKey = key
                                    vm._resultUnknown.value = d.uncertain
                                    // The attachments go both into the manager and into the new
                                    // state, so both hold the same list.
                                    vm.manager.restore(d.attachments)
                                    vm._state.value = QuickReplyState(
                                        message = d.message,
                                        quoted = d.quote?.let {
                                            QuickQuote(
                                                author = it.author,
                                                pid = it.pid,
                                                floor = it.floor,
                                                bbcode = it.bbcode,
                                                plainPreview = it.preview,
                                                avatar = it.avatar,
                                                serverQuote = it.serverQuote,
                                            )
                                        },
                                        attachments = d.attachments,
                                    )
                                    // Returning here skips the failure toast below.
                                    return
                                }
                                // The draft could not be taken: put it back as it was.
                                drafts.write(key, d, false)
                            }
                        }
                        // This toast is reached when the box was not empty, the uid was blank or
                        // the write returned false.
                        activity.toast(R.string.editor_draft_write_failed)
                    } else {
                        // A null data counts as not moderated, so the reply is then handled as
                        // published.
                        val moderated = data?.getBooleanExtra("moderated", false) == true
                        activity.toast(if (moderated) R.string.editor_moderated else R.string.forum_reply_success)
                        val rpid = data?.getStringExtra("pid").orEmpty()
                        // A moderated reply, or one without a pid, gets a plain refresh. Otherwise
                        // slideToPost is tried first, and jumpToPost runs only when it returns
                        // false.
                        if (rpid.isNotBlank() && !moderated) {
                            if (!activity.slideToPost(rpid)) activity.viewModel.jumpToPost(rpid)
                        } else {
                            activity.viewModel.refresh()
                        }
                    }
                }
            }

            2 -> {
                val ar = result as ActivityResult
                if (ar.resultCode == android.app.Activity.RESULT_OK) {
                    // The list anchor is captured before any reload starts and kept in
                    // pendingEditAnchor.
                    activity.pendingEditAnchor = activity.captureListAnchor()
                    val data = ar.data
                    val em = data?.getBooleanExtra("moderated", false) == true
                    activity.toast(if (em) R.string.editor_moderated else R.string.editor_edit_success)
                    val epid = data?.getStringExtra("pid").orEmpty()
                    val vm = activity.viewModel
                    if (epid.isBlank()) {
                        vm.refresh()
                    } else {
                        val p = vm._state.value.contentOrNull
                        // When items is null or the pid is not among them, the post is reached
                        // through jumpToPost instead.
                        if (p != null && p.items?.any { it.pid == epid } == true) {
                            // The edited post is on the current page: reload that page.
                            vm.loadJob?.cancel()
                            vm.load(p.page, true)
                        } else {
                            vm.jumpToPost(epid)
                        }
                    }
                }
            }

            3 -> {
                val ar = result as ActivityResult
                val gate = activity.loginGate
                // pending is cleared before it runs. It therefore runs at most once, and it is
                // simply dropped when the login did not return RESULT_OK.
                val pending = gate.pending
                gate.pending = null
                if (ar.resultCode == android.app.Activity.RESULT_OK && pending != null) pending()
            }

            4 -> {
                @Suppress("UNCHECKED_CAST")
                val uris = result as List<Uri>
                // An empty list uploads nothing.
                if (uris.isNotEmpty()) activity.quickViewModel.upload(uris, true)
            }

            else -> {
                @Suppress("UNCHECKED_CAST")
                val uris = result as List<Uri>
                if (uris.isNotEmpty()) activity.quickViewModel.upload(uris, false)
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_jump_floor -> {
            activity.askNavigation(true)
            true
        }

        // All three items share one path: the id is mapped to an action, and that action runs only
        // through requireQuickLogin.
        R.id.action_favorite, R.id.action_unfavorite, R.id.action_check_favorite -> {
            val action = when (item.itemId) {
                R.id.action_favorite -> FavoriteAction.ADD
                R.id.action_unfavorite -> FavoriteAction.REMOVE
                else -> FavoriteAction.CHECK
            }
            activity.requireQuickLogin { activity.runFavoriteAction(action) }
            true
        }

        R.id.action_open_browser -> {
            // Any exception while building the URL or starting the browser is caught and dropped;
            // the item still counts as handled.
            Result.runCatching {
                // With no content loaded, page 1 is opened.
                val url = DiscuzSite.threadPage(
                    activity.viewModel.state.value.contentOrNull?.page ?: 1,
                    activity.tid,
                )
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            true
        }

        R.id.action_reverse -> {
            val viewModel = activity.viewModel
            viewModel.loadJob?.cancel()
            // Each tap flips the order and restarts at page 1. The second argument is true only
            // when content is already shown.
            viewModel.load(1, viewModel._state.value.contentOrNull != null, reverse = !viewModel.reverse)
            true
        }

        else -> false
    }

    override fun onRefresh() {
        activity.viewModel.refresh()
    }

    override fun canChildScrollUp(parent: SwipeRefreshLayout, child: View?): Boolean {
        // -1 asks whether the list can still scroll up, so the refresh gesture starts only at the
        // top of the list.
        return activity.binding.recycler.canScrollVertically(-1)
    }
}
