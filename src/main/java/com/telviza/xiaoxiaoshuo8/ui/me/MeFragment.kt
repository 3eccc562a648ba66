/*
 * Renders the forum account's personal screen: name, credits, avatar, group and level, credit
 * progress, post statistics and an unread-notice badge, plus buttons to the login, settings,
 * forum-list and history screens. MeFragment collects MeViewModel's account, accountReady, stats,
 * profile, noticeCount and events flows on the view lifecycle and redraws through bindAccount and
 * bindProfile. When readiness changes or the fragment is shown again, it writes cached stats and
 * profile straight into the view model's mutable state before fresh data arrives. The binding
 * exists only between onCreateView and onDestroyView.
 */
package com.telviza.xiaoxiaoshuo8.ui.me

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.FragmentMeBinding
import com.telviza.xiaoxiaoshuo8.model.ForumAccount
import com.telviza.xiaoxiaoshuo8.model.ForumUserProfile
import com.telviza.xiaoxiaoshuo8.ui.base.bind
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.ui.book.ReadingHistoryActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.DownloadHistoryActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.ForumListActivity
import com.telviza.xiaoxiaoshuo8.ui.forum.ForumListMode
import com.telviza.xiaoxiaoshuo8.ui.forum.ForumLoginActivity
import com.telviza.xiaoxiaoshuo8.ui.img.applyAvatarShape

class MeFragment : Fragment() {

    private var _binding: FragmentMeBinding? = null
    /**
     * Throws outside the view lifecycle, so callbacks that can run without a view read _binding
     * instead.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the fragment rather than the view, so the view model and its state outlive view
     * recreation.
     */
    private val viewModel by viewModels<MeViewModel> { MeViewModel.Factory(requireContext().container()) }
    private val imageLoader by lazy { requireContext().container().imageLoader }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentMeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Cancels the header animation and clears both image targets while the views are still
        // reachable; once _binding is nulled below they can no longer be reached.
        _binding?.headerBg?.let {
            it.animate().cancel()
            imageLoader.clear(it)
        }
        _binding?.avatar?.let { imageLoader.clear(it) }
        super.onDestroyView()
        _binding = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hide and show transactions do not pass through onResume, so this is the refresh path for
        // that case; the null check covers calls that arrive while no view exists.
        if (!hidden && _binding != null) {
            val model = viewModel
            val forumRepo = model.forumRepo
            val account = forumRepo.account.value
            // Order matters: the profile owner is synced before any cached profile is seeded, and
            // the cache is used only when nothing is in memory, so a loaded profile is never
            // replaced. The load then runs for account.uid with true as its second argument.
            if (forumRepo.accountReady.value && account.isLoggedIn) {
                model.syncProfileOwner()
                if (model._profile.value == null) {
                    model._profile.value = model.cachedProfile()
                }
                model.loadProfile(account.uid, true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including returning from the login or settings screens started
        // here.
        viewModel.refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = requireContext()
        // Reapplies the avatar shape each time the preference emits, for as long as the view
        // lives.
        viewLifecycleOwner.collect(context.container().appPrefs.avatarShape) { shape ->
            binding.avatar.applyAvatarShape(shape)
        }
        binding.headerArtFrame.visible(false)
        binding.btnAccount.setOnClickListener { startActivity(Intent(requireContext(), ForumLoginActivity::class.java)) }
        binding.btnLogout.setOnClickListener { viewModel.logout() }
        binding.headerSettings.setOnClickListener { startActivity(Intent(requireContext(), MeSettingsActivity::class.java)) }
        binding.accountRow.setOnClickListener {
            // The row opens login only when the state is known and signed out, the same condition
            // bindAccount uses for its clickable and focusable flags.
            if (!viewModel.accountReady.value || viewModel.account.value.isLoggedIn) return@setOnClickListener
            startActivity(Intent(requireContext(), ForumLoginActivity::class.java))
        }
        ViewCompat.setAccessibilityHeading(binding.toolsHeading, true)
        ViewCompat.setAccessibilityHeading(binding.headerTitle, true)
        binding.statThreads.setOnClickListener { openForumList(ForumListMode.MyThreads) }
        binding.statReplies.setOnClickListener { openForumList(ForumListMode.MyReplies) }
        binding.statFavorites.setOnClickListener { openForumList(ForumListMode.Favorites) }
        binding.rowNotice.setOnClickListener { openForumList(ForumListMode.Notices) }
        binding.rowReadingHistory.setOnClickListener { startActivity(Intent(requireContext(), ReadingHistoryActivity::class.java)) }
        binding.rowDownloadHistory.setOnClickListener { startActivity(Intent(requireContext(), DownloadHistoryActivity::class.java)) }

        viewLifecycleOwner.collect(viewModel.account) { account ->
            bindAccount(account, viewModel.accountReady.value)
            bindProfile(viewModel.profile.value)
        }
        viewLifecycleOwner.collect(viewModel.accountReady) { ready ->
            val model = viewModel
            val forumRepo = model.forumRepo
            // Seed cached stats and profile once the signed-in account is known
            if (forumRepo.accountReady.value && forumRepo.isLoggedIn()) {
                // Seeds from the last saved stats only when none are in memory, so newer values
                // are not overwritten.
                if (model._stats.value == null) {
                    model._stats.value = model.appPrefs.lastForumStats()
                }
                model.syncProfileOwner()
                if (model._profile.value == null) {
                    model._profile.value = model.cachedProfile()
                }
            }
            bindAccount(viewModel.account.value, ready)
            bindProfile(viewModel.profile.value)
        }
        viewLifecycleOwner.collect(viewModel.stats) { stats ->
            binding.statThreadsCount.text = stats?.threads?.toString() ?: "–"
            binding.statRepliesCount.text = stats?.posts?.toString() ?: "–"
            binding.statFavoritesCount.text = stats?.favorites?.toString() ?: "–"
        }
        viewLifecycleOwner.collect(viewModel.profile) { profile -> bindProfile(profile) }
        // The unread label is formatted with the same count passed to the badge.
        viewLifecycleOwner.collect(viewModel.noticeCount) { count ->
            binding.rowNotice.bind(
                binding.noticeBadge,
                count,
                getString(R.string.me_messages),
                getString(R.string.me_messages_unread_minimum, count),
            )
        }
        // Toast is the only MeEvent case handled here.
        viewLifecycleOwner.collect(viewModel.events) { event ->
            when (event) {
                is MeEvent.Toast -> context.toast(getString(event.resId))
            }
        }
    }

    private fun bindAccount(account: ForumAccount, ready: Boolean) {
        // Three states follow: not ready hides login, logout and stats and makes the row inert;
        // ready and signed out shows only the login button and makes the row clickable; ready and
        // signed in shows logout and stats.
        val accountRenderable = ready && account.isLoggedIn
        binding.btnAccount.visible(ready && !accountRenderable)
        binding.btnLogout.visible(accountRenderable)
        binding.statsSection.visible(accountRenderable)
        binding.accountRow.isClickable = ready && !accountRenderable
        binding.accountRow.isFocusable = ready && !accountRenderable
        if (!ready) {
            binding.username.text = getString(R.string.me_account_loading)
            binding.credits.visible(false)
            // While loading, the avatar gets no URL and the same fallback text used below for
            // blank usernames, then the method returns before any account field is read.
            requireContext().container().imageLoader.load(binding.avatar, null, "友")
            return
        }
        binding.username.text = if (account.isLoggedIn) account.username else getString(R.string.me_not_login)
        binding.credits.text =
            if (account.isLoggedIn) getString(R.string.me_credits, account.credits) else getString(R.string.me_login_hint)
        binding.credits.visible(true)
        // A signed-out account passes a null URL, so only the fallback text is drawn.
        requireContext().container().imageLoader.load(binding.avatar, account.avatar.takeIf { account.isLoggedIn }, account.username.ifBlank { "友" })
    }

    private fun openForumList(mode: ForumListMode) {
        // Signed-out users get a toast and are sent to login instead of the list.
        if (!viewModel.account.value.isLoggedIn) {
            requireContext().toast(getString(R.string.login_required))
            startActivity(Intent(requireContext(), ForumLoginActivity::class.java))
            return
        }
        startActivity(ForumListActivity.intent(requireContext(), mode))
    }

    private fun bindProfile(profile: ForumUserProfile?) {
        // Only show a profile that belongs to the signed-in account
        val current = profile?.takeIf {
            // If the uid differs or the account is not ready and signed in, current is null and
            // every profile view below is hidden.
            viewModel.accountReady.value && viewModel.account.value.isLoggedIn && it.uid == viewModel.account.value.uid
        }
        val group = current?.groupName.orEmpty()
        val level = current?.levelText.orEmpty()
        binding.profileGroup.text = group
        binding.profileGroup.visible(group.isNotBlank())
        binding.profileLevel.text = level
        binding.profileLevel.visible(level.isNotBlank())
        binding.profileLevel.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            // Adds an 8dp gap before the level only when a group precedes it; at density 2.75 that
            // is 22px.
            marginStart = if (group.isBlank()) 0 else (8 * resources.displayMetrics.density).toInt()
        }
        binding.profileTitleRow.visible(group.isNotBlank() || level.isNotBlank())
        val progress = current?.creditsProgress
        // A negative remaining value is treated as absent, so no note is shown for it.
        val remaining = current?.nextLevelRemaining?.takeIf { it >= 0 }
        binding.profileCreditsBlock.visible(progress != null || remaining != null)
        binding.profileCreditsBar.visible(progress != null)
        binding.profileCreditsNote.visible(remaining != null)
        binding.profileCreditsNote.text = remaining?.let { getString(R.string.forum_profile_next_level, it) }.orEmpty()
        progress?.let {
            // The fraction is scaled by 1000 and clamped, e.g. 0.4567 becomes 456 and 1.2 becomes
            // 1000; the true argument animates the change.
            binding.profileCreditsBar.setProgressCompat((it * 1000).toInt().coerceIn(0, 1000), true)
        }
    }

}
