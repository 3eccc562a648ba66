/*
 * Routes ThreadActivity callbacks through a single function object, where classId picks the branch
 * that handles the incoming value. Each branch casts p1 to the type it expects: a favorite state,
 * post, quote, event, quick-reply state, list of pids, account, page state, subject, or a page
 * number for any other id. The branches read and write the activity's toolbar, post adapter, page
 * footer, quick composer and both view models directly, so they all act on that shared activity
 * state. A p1 of the wrong type for the chosen classId fails at its cast.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import android.content.DialogInterface
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.ThreadFavorite
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzSite
import com.telviza.xiaoxiaoshuo8.databinding.DialogUserProfileCardBinding
import com.telviza.xiaoxiaoshuo8.model.ForumAccount
import com.telviza.xiaoxiaoshuo8.model.ForumPost
import com.telviza.xiaoxiaoshuo8.ui.base.Paged
import com.telviza.xiaoxiaoshuo8.ui.base.UiState
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.toText
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.ui.img.applyAvatarShape
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.launch

/*
 * ThreadActivity 的回调分发器：按 [classId] 选择要处理的事件。
 */
internal class ThreadActivityHandler(
    private val activity: ThreadActivity,
    private val classId: Int,
) : (Any?) -> Any {
    /**
     * Returns Unit on every path, including the early return in the profile-card branch.
     */
    override fun invoke(p1: Any?): Any {
        when (classId) {
            0 -> {
                val favoriteState = p1 as ThreadFavorite
                val actions = activity.binding.toolbar.menu
                // Each of the three favorite menu items is visible only for its matching state:
                // Unknown shows the check item, Absent shows favorite, and Present shows
                // unfavorite.
                actions.findItem(R.id.action_check_favorite).isVisible = favoriteState == ThreadFavorite.Unknown
                actions.findItem(R.id.action_favorite).isVisible = favoriteState == ThreadFavorite.Absent
                actions.findItem(R.id.action_unfavorite).isVisible = favoriteState is ThreadFavorite.Present
            }
            1 -> {
                val it = p1 as ForumPost
                // The quote is added inside the lambda passed to requireQuickLogin, so the quick
                // reply view model only receives it when that helper runs the block.
                activity.requireQuickLogin {
                    activity.quickViewModel.quote(QuickQuote(author = it.author, pid = it.pid, floor = it.floor, messageHtml = it.messageHtml, avatar = it.avatar))
                }
            }
            2 -> {
                val quote = p1 as PostMessage.Quote
                val link = quote.link
                // A non-blank link opens the quoted post directly; a blank link falls back to
                // locating the floor from the quote header.
                if (!link.isBlank()) {
                    activity.openQuotedPost(link)
                } else {
                    val header = quote.header
                    // QuoteLocator.target returns null when the header yields no target, and that
                    // skips the local search entirely.
                    val target = QuoteLocator.target(header)
                    val pid = if (target != null) {
                        // Searches only the rows already in the adapter and takes the pid of the
                        // first row QuoteLocator.matches accepts.
                        activity.adapter.currentList
                            .firstOrNull { QuoteLocator.matches(target, it.post) }
                            ?.post?.pid
                    } else {
                        null
                    }
                    if (pid != null) {
                        // A floor found on the current page is scrolled to without any reload.
                        activity.slideToPost(pid)
                    } else {
                        val model = activity.viewModel
                        val retryTarget = QuoteLocator.target(header)
                        if (retryTarget == null) {
                            // No target can be derived from the header, so the only feedback is
                            // the floor-not-found message.
                            model._events.tryEmit(ThreadEvent.Message(R.string.forum_floor_not_found))
                        } else {
                            // 引用的楼层不在当前页：清除只看作者过滤后重新定位加载
                            if (model.authorFilter != null) {
                                // The filter is cleared both in the view model and in saved state,
                                // so a restored screen does not bring the author-only view back.
                                model.authorFilter = null
                                model.savedState["author_filter"] = null
                            }
                            // The running load is cancelled before the new one starts, so it
                            // cannot deliver a stale page after the quote search begins.
                            model.loadJob?.cancel()
                            // keepContent is true when content is already shown, so existing posts
                            // stay visible while page 1 reloads carrying the quote target.
                            model.load(
                                page = 1,
                                keepContent = model._state.value.contentOrNull != null,
                                quoteTarget = retryTarget,
                            )
                        }
                    }
                }
            }
            3 -> {
                val post = p1 as ForumPost
                // Commenting requires a session; a logged-out user gets a toast and the login
                // screen through loginLauncher.
                if (!activity.container().forumRepository.isLoggedIn()) {
                    activity.toast(R.string.login_required)
                    activity.loginLauncher.launch(Intent(activity, ForumLoginActivity::class.java))
                } else {
                    val model = activity.viewModel
                    // While a comment is Submitting, the tap is ignored so the target of the
                    // comment in flight is not replaced.
                    if (model.commentState.value.phase != CommentPhase.Submitting) {
                        val floorLabel = post.floor
                        model.setCommentState(
                            CommentState(
                                CommentTarget(
                                    pid = post.pid,
                                    author = post.author,
                                    floor = floorLabel,
                                ),
                                open = true,
                            )
                        )
                    }
                }
            }
            4 -> {
                val post = p1 as ForumPost
                MaterialAlertDialogBuilder(activity)
                    .setItems(
                        arrayOf(
                            activity.getString(R.string.forum_only_author),
                            activity.getString(R.string.forum_show_all)
                        ),
                        DialogInterface.OnClickListener { _, which ->
                            // 0 shows only this author's floors, 1 shows all floors again; both reload page 1.
                            val model = activity.viewModel
                            // Item 0 filters by this post's authorId and item 1 clears the filter
                            // with null; the same value goes to the view model and to saved state.
                            val filter = if (which == 0) post.authorId else null
                            model.authorFilter = filter
                            model.savedState["author_filter"] = filter
                            // Cancelling first stops the previous load from overwriting the newly
                            // filtered page 1.
                            model.loadJob?.cancel()
                            model.load(page = 1, keepContent = model._state.value.contentOrNull != null)
                        }
                    )
                    .show()
            }
            5 -> {
                val post = p1 as ForumPost
                val authorId = post.authorId
                val authorName = post.author
                val avatarUrl = post.avatar
                // A blank authorId or "0" shows no card at all.
                if (!authorId.isBlank() && authorId != "0") {
                    val repo = activity.container().forumRepository
                    val inflater = activity.layoutInflater

                    // Binds the views of the profile card layout
                    val root = inflater.inflate(R.layout.dialog_user_profile_card, null, false)
                    fun <T : View> requireViewById(id: Int): T {
                        // A missing view throws with the resource name, so a layout that drifts
                        // from this binding fails at once instead of later.
                        return root.findViewById<T>(id) ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
                    }
                    // The views are passed positionally, so this order must follow the
                    // DialogUserProfileCardBinding constructor.
                    val binding = DialogUserProfileCardBinding(
                        root as LinearLayout,
                        requireViewById<ImageView>(R.id.profile_avatar),
                        requireViewById<LinearProgressIndicator>(R.id.profile_credits_bar),
                        requireViewById<LinearLayout>(R.id.profile_credits_block),
                        requireViewById<LinearLayout>(R.id.profile_credits_col),
                        requireViewById<TextView>(R.id.profile_credits_note),
                        requireViewById<TextView>(R.id.profile_credits_value),
                        requireViewById<TextView>(R.id.profile_group),
                        requireViewById<TextView>(R.id.profile_level),
                        requireViewById<MaterialButton>(R.id.profile_pm),
                        requireViewById<LinearLayout>(R.id.profile_posts_col),
                        requireViewById<TextView>(R.id.profile_posts_value),
                        requireViewById<LinearLayout>(R.id.profile_stats),
                        requireViewById<LinearLayout>(R.id.profile_threads_col),
                        requireViewById<TextView>(R.id.profile_threads_value),
                        requireViewById<LinearLayout>(R.id.profile_title_row),
                        requireViewById<TextView>(R.id.profile_username)
                    )

                    val dialog = MaterialAlertDialogBuilder(activity).setView(root).create()
                    val shape = activity.container().appPrefs.avatarShape.value
                    binding.profileAvatar.applyAvatarShape(shape)
                    // When upgradeAvatarSize returns blank, the big avatar URL is built from
                    // authorId instead.
                    val hiresAvatarUrl = DiscuzSite.upgradeAvatarSize(avatarUrl)
                    val finalAvatarUrl = if (hiresAvatarUrl.isBlank()) DiscuzSite.avatar(authorId, "big") else hiresAvatarUrl
                    activity.container().imageLoader.load(binding.profileAvatar, finalAvatarUrl, authorName)
                    binding.profileUsername.text = authorName
                    val viewerUid = repo.account.value.uid
                    // The PM button is shown and given a listener only when canOfferProfileMessage
                    // allows it for this viewer and author pair.
                    val canDm = canOfferProfileMessage(viewerUid, authorId)
                    binding.profilePm.visible(canDm)
                    if (canDm) {
                        binding.profilePm.setOnClickListener(
                            UserProfileCardClickListener(
                                repo,
                                authorId,
                                binding,
                                activity,
                                authorName
                            )
                        )
                    }
                    // A cached profile is rendered before the dialog appears, and the return then
                    // skips the network load.
                    val cached = repo.cachedUserProfile(authorId)
                    if (cached != null) {
                        binding.render(cached)
                    }
                    dialog.show()
                    if (cached != null) return Unit
                    // Without a cache entry, the dialog opens first and the profile loads in the
                    // activity's lifecycleScope.
                    val job = activity.lifecycleScope.launch(
                        block = { loadUserProfile(repo, authorId, dialog, activity, binding) }
                    )
                    // Dismissing the dialog cancels the load, so it stops binding into a closed
                    // card.
                    dialog.setOnDismissListener { job.cancel() }
                }
            }
            6 -> {
                val post = p1 as ForumPost
                val threadId = activity.tid
                val postId = post.pid
                // 收集打开编辑器需要的参数并把用户带进编辑器
                val intent = Intent(activity, PostEditorActivity::class.java)
                    .putExtra("editor_mode", "edit")
                    .putExtra("tid", threadId)
                    .putExtra("pid", postId)
                // The editor opens in edit mode for this thread id and post id, and its result
                // returns through editLauncher.
                activity.editLauncher.launch(intent)
            }
            // Message events show a string resource, while Failed events show the error converted
            // to text.
            7 -> when (val event = p1 as ThreadEvent) {
                is ThreadEvent.Message -> activity.toast(event.resId)
                is ThreadEvent.Failed -> activity.toast(event.error.toText(activity))
            }
            8 -> {
                val ui = p1 as QuickReplyUi
                // Uploading and Submitting both count as busy and lock the image and attach
                // buttons.
                val busy = ui == QuickReplyUi.Uploading || ui == QuickReplyUi.Submitting
                val composer = activity.quickComposer
                val loggedIn = activity.container().forumRepository.isLoggedIn()
                val showCancelUpload = ui == QuickReplyUi.Uploading
                composer.busyLocked = busy
                composer.loggedInNow = loggedIn
                val b = composer.b
                b.quickProgress.visible(busy)
                b.quickUploadCancel.visible(showCancelUpload)
                b.quickImage.isEnabled = !busy
                b.quickAttach.isEnabled = !busy
                // Typing stays possible during an upload but not during a submit. For Uploading,
                // busy is true and showCancelUpload is true, so the first test passes, and the
                // input is enabled if the composer's last state is not busy and the user is logged
                // in.
                b.quickInput.isEnabled = (!busy || showCancelUpload) && !composer.lastState.busy && loggedIn
                composer.refreshSendEnabled()
                composer.refreshActionsRow()
                // Once idle, the quick reply view model's current state is re-rendered over the
                // busy-state changes made above.
                if (!busy) {
                    activity.renderQuickState(activity.quickViewModel.state.value)
                }
                if (ui is QuickReplyUi.Done) {
                    val moderated = ui.moderated
                    activity.toast(if (moderated) R.string.editor_moderated else R.string.forum_reply_success)
                    val pid = ui.pid
                    // A blank pid or a moderated reply refreshes the thread. Otherwise the
                    // activity scrolls to the new post, and when slideToPost reports it is not in
                    // the list, the view model jumps to it.
                    if (pid.isBlank() || moderated) {
                        activity.viewModel.refresh()
                    } else if (!activity.slideToPost(pid)) {
                        activity.viewModel.jumpToPost(pid)
                    }
                    // The Done or Failed result is consumed after its toast and navigation have
                    // been handled here.
                    activity.quickViewModel.consumeResult()
                } else if (ui is QuickReplyUi.Failed) {
                    activity.toast(ui.error.editorText(activity))
                    activity.quickViewModel.consumeResult()
                }
            }
            9 -> {
                val pids = p1 as List<String>
                // The scroll only happens when new pids arrived and the list is already at its
                // bottom. The first new pid is remembered, and consumeAppendScroll is posted so it
                // runs after the recycler has handled the change.
                if (pids.isNotEmpty() && !activity.binding.recycler.canScrollVertically(1)) {
                    activity.pendingAppendScrollPid = pids.first()
                    activity.binding.recycler.post { activity.consumeAppendScroll() }
                }
            }
            10 -> {
                val account = p1 as ForumAccount
                activity.acknowledgeOpenedNotification()
                val currentUidVal = account.uid
                val boundUidVal = activity.boundUid
                // A different uid redraws every row, but only when the adapter holds items.
                if (currentUidVal != boundUidVal) {
                    activity.boundUid = currentUidVal
                    if (activity.adapter.itemCount > 0) {
                        activity.adapter.notifyDataSetChanged()
                    }
                }
                val composer = activity.quickComposer
                val shape = activity.container().appPrefs.avatarShape.value
                val b = composer.b
                b.quickAvatar.applyAvatarShape(shape)
                val quickAvatar = b.quickAvatar
                if (account.isLoggedIn) {
                    val username = account.username
                    // A blank username is passed as null to the image loader.
                    composer.imageLoader.load(quickAvatar, account.avatar, if (username.isBlank()) null else username)
                } else {
                    quickAvatar.setImageResource(R.drawable.img_placeholder)
                }
                // 未登录时整个输入区可点击，用于引导登录
                val loggedOut = !account.isLoggedIn
                val quickInputArea = b.quickInputArea
                quickInputArea.isClickable = loggedOut
                quickInputArea.isFocusable = loggedOut
                // The hint is announced only while logged out, when the whole area acts as a login
                // prompt.
                quickInputArea.contentDescription =
                    if (loggedOut) b.root.context.getString(R.string.me_login_hint) else null
                composer.loggedInNow = account.isLoggedIn
                // Input needs both a session and a composer whose last state is not busy.
                b.quickInput.isEnabled = account.isLoggedIn && !composer.lastState.busy
                composer.refreshSendEnabled()
            }
            11 -> {
                @Suppress("UNCHECKED_CAST")
                val state = p1 as UiState<Paged<ForumPost>>
                val binding = activity.binding
                val content = state as? UiState.Content
                // The swipe spinner shows only for content that is refreshing, and a loading or
                // error state turns it off.
                binding.swipe.isRefreshing = content?.refreshing == true
                binding.state.render(state, binding.recycler)
                val page = state.contentOrNull
                // The footer is active only with a page and no refresh. On page 3 of 5 both
                // previous and next are enabled; on page 1 of 1 both are disabled.
                val footerVisible = page != null && content?.refreshing != true
                val footer = activity.pageFooter
                val newFooterState = ThreadNavFooterAdapter.State(
                    page = page?.page ?: 0,
                    totalPages = page?.totalPages ?: 0,
                    previousEnabled = footerVisible && page?.let { it.page > 1 } == true,
                    nextEnabled = footerVisible && page?.let { it.page < it.totalPages } == true,
                    pageEnabled = footerVisible,
                )
                // The footer is notified only on a real state change, by comparing its itemCount
                // before and after. Visible to hidden removes the item, visible to visible changes
                // it, hidden to visible inserts it, and hidden to hidden sends nothing.
                if (footer.state != newFooterState) {
                    val wasVisible = footer.itemCount > 0
                    footer.state = newFooterState
                    val isVisible = footer.itemCount > 0
                    if (wasVisible || !isVisible) {
                        if (wasVisible && !isVisible) {
                            footer.notifyItemRangeRemoved(0, 1)
                        } else if (isVisible) {
                            footer.notifyItemRangeChanged(0, 1, null)
                        }
                    } else {
                        footer.notifyItemRangeInserted(0, 1)
                    }
                }
                if (page != null) {
                    // The opened notification is acknowledged once a page has loaded.
                    activity.acknowledgeOpenedNotification()
                    val scrollRevisionValue = activity.viewModel.scrollRevision
                    val targetPid = activity.viewModel.scrollPid
                    val targetIsComment = activity.viewModel.scrollIsComment
                    val preservePositionVal = activity.viewModel.scrollPreservePosition
                    val adapter = activity.adapter
                    val oldRows = adapter.currentList
                    val adapterType = PostAdapter.PostRow::class.java
                    val oldPosts = oldRows.map { adapterType.cast(it)!! }
                    // postsChanged is true only for an in-place update: same revision as
                    // displayed, same size and pid order, and at least one post whose content
                    // differs. It is passed as restoreAnchor.
                    val postsChanged = scrollRevisionValue == activity.displayedRevision && oldPosts.size == page.items.size && page.items.indices.all { idx ->
                        oldPosts[idx].post.pid == page.items[idx].pid
                    } && page.items.indices.any { idx ->
                        oldPosts[idx].post != page.items[idx]
                    }
                    if (targetIsComment && !targetPid.isNullOrBlank()) {
                        // For a comment target, that post's comment page entry is set to
                        // Int.MAX_VALUE.
                        adapter.commentPages.entries[targetPid] = Int.MAX_VALUE
                    }
                    // The view model's subject wins, and the intent's subject extra fills in when
                    // it is blank.
                    val resolvedSubject = activity.viewModel.subject.value.ifBlank { activity.intent.getStringExtra("subject").orEmpty() }

                    // Scroll post action lambda
                    val postScrollAction = PageRevisionScroll(
                        revision = scrollRevisionValue,
                        activity = activity,
                        preDrawFlag = preservePositionVal,
                        restoreAnchor = postsChanged,
                        scrollPid = targetPid,
                        isComment = targetIsComment
                    )

                    // The opening post is the first with floor "1" after trimming. If there is
                    // none, on page 1 or lower with every floor blank, the first item is used;
                    // otherwise nothing is chosen. For example, page 2 without floor 1 gives an
                    // empty pid, so no row is marked isOp.
                    val topPostLabel = page.items.firstOrNull { it.floor.trim() == "1" }?.pid ?: if (page.page <= 1 && page.items.all { it.floor.isBlank() }) page.items.firstOrNull()?.pid else null
                    val finalTopPostPid = topPostLabel ?: ""
                    // Only the first row carries the subject, and isFirst and isLast mark the ends
                    // of this page.
                    val mappedRows = page.items.mapIndexed { index, item ->
                        PostAdapter.PostRow(
                            post = item,
                            subject = if (index == 0) resolvedSubject else "",
                            isOp = item.pid == finalTopPostPid,
                            isFirst = index == 0,
                            isLast = index == page.items.lastIndex,
                        )
                    }
                    // The scroll runs in submitList's commit callback, so it acts on the rows just
                    // submitted.
                    adapter.submitList(mappedRows) { postScrollAction() }
                }
            }
            12 -> {
                val subjectVal = p1 as String
                // A blank subject leaves the current toolbar title unchanged.
                if (subjectVal.isNotBlank()) {
                    activity.binding.toolbar.title = subjectVal
                }
            }
            else -> activity.viewModel.goToPage(p1 as Int)
        }
        // The value is always Unit, which satisfies the (Any?) -> Any signature.
        return Unit
    }
}
