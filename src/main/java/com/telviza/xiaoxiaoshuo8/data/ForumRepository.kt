/*
 * Gives the rest of the app one place to call the forum: it runs each blocking forum API call on
 * the IO dispatcher and turns any failure other than cancellation into an AppException. A session
 * generation number, bumped whenever the account's uid changes, lets requests be checked against
 * the session they started in. Callers capture it with the uid before a request and compare both
 * again before writing back, so results from an older session are dropped. Unread notice ids,
 * private-message read marks and the user-profile cache belong to one session, and sessionLock
 * guards them. Private-message pages are merged into a history cache at fixed positions within
 * each conversation.
 */
package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.core.AppError
import com.telviza.xiaoxiaoshuo8.core.AppException
import com.telviza.xiaoxiaoshuo8.core.md5Hex
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzApi
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzParser
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzReplyQuote
import com.telviza.xiaoxiaoshuo8.data.discuz.DiscuzSite
import com.telviza.xiaoxiaoshuo8.data.discuz.EditablePost
import com.telviza.xiaoxiaoshuo8.data.discuz.PcPostDetails
import com.telviza.xiaoxiaoshuo8.data.discuz.PostForm
import com.telviza.xiaoxiaoshuo8.data.discuz.PostResult
import com.telviza.xiaoxiaoshuo8.data.local.PmHistoryCache
import com.telviza.xiaoxiaoshuo8.data.local.PmHistorySnapshot
import com.telviza.xiaoxiaoshuo8.data.local.PrefsCookieStore
import com.telviza.xiaoxiaoshuo8.model.ForumAccount
import com.telviza.xiaoxiaoshuo8.model.ForumAnnouncement
import com.telviza.xiaoxiaoshuo8.model.ForumAnnouncementDetail
import com.telviza.xiaoxiaoshuo8.model.ForumNotice
import com.telviza.xiaoxiaoshuo8.model.ForumProfileStats
import com.telviza.xiaoxiaoshuo8.model.ForumSearchResult
import com.telviza.xiaoxiaoshuo8.model.ForumSection
import com.telviza.xiaoxiaoshuo8.model.ForumUserProfile
import com.telviza.xiaoxiaoshuo8.model.LoginChallenge
import com.telviza.xiaoxiaoshuo8.model.MyThread
import com.telviza.xiaoxiaoshuo8.model.PmConversation
import com.telviza.xiaoxiaoshuo8.model.PmDetailPage
import com.telviza.xiaoxiaoshuo8.model.ThreadListPage
import com.telviza.xiaoxiaoshuo8.model.ThreadPage
import com.telviza.xiaoxiaoshuo8.net.OkHttpEngine
import com.telviza.xiaoxiaoshuo8.ui.base.int
import com.telviza.xiaoxiaoshuo8.ui.base.obj
import com.telviza.xiaoxiaoshuo8.ui.base.requireSuccess
import com.telviza.xiaoxiaoshuo8.ui.base.toAppException
import com.telviza.xiaoxiaoshuo8.ui.forum.ForumListRow
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorAttachment
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorMode
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Discuz 论坛的数据入口：账号与会话、版块、主题、消息中心、发帖与附件。
 * 会话每换一个账号 [sessionGeneration] 加一；请求前记下代号，写回前核对，旧会话的结果丢弃。
 */
class ForumRepository(
    val api: DiscuzApi,
    val pmHistory: PmHistoryCache,
    val noticeRead: PrefsCookieStore,
) {
    /**
     * Guards account switches and the session-scoped state: unreadNoticeIds, pmReadVersions,
     * pmReadClock and profiles. logout takes it before the HTTP engine's own lock, so any other
     * code that holds both must take them in that order.
     */
    val sessionLock = Any()
    /**
     * Only setAccount increments it, and only when the uid changes. Callers read it before a
     * request and compare it afterwards.
     */
    val sessionGeneration = AtomicLong()
    val sessionVersion: Long get() = sessionGeneration.get()

    /**
     * Starts as Guest and is written only in setAccount.
     */
    val _account = MutableStateFlow(ForumAccount.Guest)
    val account: StateFlow<ForumAccount> = _account.asStateFlow()
    /**
     * Stays false until the first refreshAccount ends, whether that call succeeds or fails.
     */
    val _accountReady = MutableStateFlow(false)
    val accountReady: StateFlow<Boolean> = _accountReady.asStateFlow()

    /** Set once the server has told who is logged in. */
    @Volatile
    var accountConfirmed = false

    /** Runs after a successful login; the container points it at the notification schedule. */
    var onLogin: () -> Unit = {}

    /**
     * A successful search clears it, and a SearchCooldown error from the server is recorded in it.
     */
    val searchCooldown = ForumSearchCooldown()
    /**
     * Insertion-ordered ids of notices seen unread and not yet marked read, for the current uid
     * only. Its size feeds unreadMessageCount, and it is saved under the owner's uid after each
     * change.
     */
    val unreadNoticeIds = LinkedHashSet<String>()
    private val _unreadMessageCount = MutableStateFlow(0)
    val unreadMessageCount: StateFlow<Int> = _unreadMessageCount.asStateFlow()

    /** toUid → read clock value when the conversation was last opened; guarded by sessionLock. */
    val pmReadVersions = HashMap<String, Long>()
    /**
     * Rises by one on each markPmConversationRead and is not reset when the account changes.
     * fetchPmList records its value, so a pmReadVersions entry above that value means the
     * conversation was opened after the list was fetched.
     */
    private var pmReadClock = 0L
    /**
     * Cleared on every uid change. It is filled only through cacheProfiles, which discards writes
     * made under an older generation.
     */
    private val profiles = ProfileCache(16, 0.75f, true)

    fun isLoggedIn(): Boolean = _account.value.isLoggedIn

    /**
     * The explicit JVM name keeps this getter from clashing with the isLoggedIn() function, which
     * would otherwise have the same JVM signature.
     */
    @get:JvmName("loggedIn")
    val isLoggedIn: Boolean get() = isLoggedIn()

    /** Stores [account]; another uid starts a new session generation with its own unread state. */
    fun setAccount(account: ForumAccount) {
        // When the uid is the same, only the account value is replaced, for example with a newer
        // formhash, and the unread state is kept. When the uid differs, the generation moves on,
        // so every request started under the old uid fails its later session check.
        synchronized(sessionLock) {
            if (account.uid != _account.value.uid) {
                sessionGeneration.incrementAndGet()
                unreadNoticeIds.clear()
                pmReadVersions.clear()
                profiles.clear()
                // A guest starts with no unread ids, while a logged-in uid gets back the set saved
                // for it earlier.
                if (account.isLoggedIn) unreadNoticeIds.addAll(noticeRead.readSet("unread_ids:${account.uid}"))
                updateUnreadCount()
            }
            _account.value = account
            // Set on every call, including calls that do not change the uid.
            accountConfirmed = true
        }
    }

    /** Throws a cancellation when [uid]/[version] is no longer the current session. */
    fun requireCurrentSession(uid: String, version: Long) {
        // The block `{ true }` turns a matching session into a non-null result, so null can only
        // mean the session no longer matches.
        withCurrentSession(uid, version) { true } ?: throw CancellationException("Forum session changed")
    }

    fun <T> withCurrentSession(uid: String, version: Long, block: () -> T): T? =
        synchronized(sessionLock) {
            // Both the uid and the generation must match. The block runs under sessionLock, so
            // setAccount cannot change the session while it runs.
            if (_account.value.uid == uid && sessionGeneration.get() == version) block() else null
        }

    /** The logged-in account, refreshed first when none was loaded yet; null for a guest or on failure. */
    suspend fun currentAccount(): ForumAccount? {
        // Once accountReady is true, the stored account is used without a network call. Before
        // that, a refresh is tried, and any failure other than cancellation counts as no account.
        val account = if (_accountReady.value) _account.value else try {
            refreshAccount()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        return account?.takeIf { it.isLoggedIn }
    }

    suspend fun <T> requireLoginThen(block: suspend () -> T): T {
        currentAccount() ?: throw AppException(AppError.NeedLogin)
        return block()
    }

    /** Runs a blocking forum call on IO; failures other than cancellation become app exceptions. */
    private suspend inline fun <T> io(crossinline block: () -> T): T = withContext(Dispatchers.IO) {
        // Errors are converted too, since the catch takes any Throwable. Because the block is a
        // plain lambda, suspend calls such as formhash() must happen before io is entered.
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw e.toAppException()
        }
    }

    // ── 账号 ────────────────────────────────────────────────

    suspend fun refreshAccount(): ForumAccount = withContext(Dispatchers.IO) {
        try {
            // If a login or logout changes the generation while api.account() runs, the fetched
            // account is still returned but is not stored.
            val generation = sessionVersion
            try {
                api.account().also { account -> synchronized(sessionLock) { if (sessionGeneration.get() == generation) setAccount(account) } }
            } finally {
                // Runs in finally, so a failed first refresh also marks the account ready. After
                // that, currentAccount relies on the stored value.
                _accountReady.value = true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            throw t.toAppException()
        }
    }

    /**
     * Uses the stored formhash, and only when it is blank fetches the account to get one.
     */
    suspend fun formhash(): String = _account.value.formhash.ifBlank { refreshAccount().formhash }

    suspend fun loginChallenge(): LoginChallenge = io { api.loginChallenge() }

    suspend fun refreshSeccode(idhash: String): String? = io { api.seccodeImageUrl(idhash) }

    suspend fun seccodeImage(url: String): ByteArray = io { api.seccodeImageBytes(url) }

    suspend fun login(
        username: String,
        password: String,
        challenge: LoginChallenge,
        captcha: String?,
        questionid: String,
        answer: String,
    ): ForumAccount = withContext(Dispatchers.IO) {
        try {
            // Captured before the login request, so a session switch during the request stops this
            // result from being stored.
            val generation = sessionVersion
            var account = api.login(username, password, challenge, captcha, questionid, answer)
            // A logged-in response is stored and onLogin runs while sessionLock is still held.
            // runCatching swallows any failure from onLogin.
            if (account.isLoggedIn) {
                synchronized(sessionLock) {
                    if (sessionGeneration.get() == generation) {
                        setAccount(account)
                        runCatching { onLogin() }
                    }
                }
            } else {
                // When the login response is not logged in, the account page decides the result.
                // It is stored only if the generation is unchanged, but it replaces the returned
                // account in either case.
                try {
                    val resolved = api.account()
                    synchronized(sessionLock) {
                        if (sessionGeneration.get() == generation) {
                            setAccount(resolved)
                            if (resolved.isLoggedIn) runCatching { onLogin() }
                        }
                        account = resolved
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    // Keeps the login response when the account refresh fails
                }
            }
            account
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            throw error.toAppException()
        }
    }

    /** Drops the session cookies and becomes a guest; a new cookie jar replaces the sealed one. */
    suspend fun logout() = withContext(Dispatchers.IO) {
        // Seals the old cookie jar, removes the saved cookies synchronously with commit, and
        // installs a fresh session, all under the engine's lock. setAccount(Guest) then moves the
        // generation on when the uid differs.
        val http = api.http
        synchronized(sessionLock) {
            synchronized(http.sessionLock) {
                http.session.cookieJar.seal()
                http.cookieStore.prefs.edit().remove("cookies").commit()
                http.session = OkHttpEngine.Session(http.cookieStore, http.diskCache)
            }
            setAccount(ForumAccount.Guest)
        }
    }

    // ── 版块与主题 ──────────────────────────────────────────

    suspend fun forumIndex(): List<ForumSection> = io { api.forumIndex() }

    suspend fun announcements(refresh: Boolean): List<ForumAnnouncement> = io { api.announcements(refresh) }

    suspend fun announcement(url: String, refresh: Boolean): ForumAnnouncementDetail = io { api.announcement(url, refresh) }

    suspend fun threadList(fid: String, page: Int, filter: String?, orderBy: String?): ThreadListPage =
        io { api.threadList(fid = fid, page = page, filter = filter, orderBy = orderBy) }

    /**
     * The logged-in flag is read when the request starts.
     */
    suspend fun thread(tid: String, page: Int, orderType: Int, authorId: String?): ThreadPage = io {
        api.thread(
            tid = tid,
            page = page,
            loggedIn = isLoggedIn(),
            orderType = orderType,
            authorId = authorId,
        )
    }

    suspend fun completePosts(tid: String, page: Int, orderType: Int, authorId: String?): PcPostDetails = io {
        // Read before the request, so profiles from the response are cached only if no account
        // switch happened meanwhile.
        val generation = sessionGeneration.get()
        val result = api.completePosts(tid, page, authorId, orderType)
        cacheProfiles(result.profiles, generation)
        result
    }

    /** The page of [tid] holding [pid], or null when it cannot be located. */
    suspend fun locatePostPage(tid: String, pid: String): Int? = io { api.locatePostPage(tid = tid, pid = pid) }

    suspend fun search(keyword: String, fid: String?): List<ForumSearchResult> {
        // Taken before io because the io block cannot call suspend functions.
        val hash = formhash()
        return io {
            try {
                // A successful search clears any recorded cooldown.
                api.search(keyword, hash, fid).also { searchCooldown.clear() }
            } catch (e: AppException) {
                // Record a search cooldown reported by the server before rethrowing.
                (e.error as? AppError.SearchCooldown)?.let(searchCooldown::record)
                throw e
            }
        }
    }

    suspend fun myThreads(page: Int): List<MyThread> {
        val account = currentAccount() ?: throw AppException(AppError.NeedLogin)
        return io { api.myThreads(page, account.uid) }
    }

    suspend fun myReplies(page: Int): List<MyThread> {
        val account = currentAccount() ?: throw AppException(AppError.NeedLogin)
        return io { api.myReplies(page, account.uid) }
    }

    // ── 收藏 ────────────────────────────────────────────────

    suspend fun myThreadFavorites(page: Int, fresh: Boolean = false): List<MyThread> = io {
        // Copies the JSON options with forceFresh set from fresh. loginGuard runs on the response
        // before it is parsed.
        val response = api.http.get(DiscuzSite.favorites(page), api.jsonOpts.copy(forceFresh = fresh))
        response.requireSuccess()
        val json = response.json()
        DiscuzApi.loginGuard(json)
        DiscuzParser.parseFavorites(json)
    }

    /** Looks the thread up in the favourites list, page by page, until a page comes back empty. */
    suspend fun threadFavorite(tid: String, fresh: Boolean = false): ThreadFavorite {
        // A guest gets Unknown rather than Absent, since the list cannot be read.
        if (currentAccount() == null) return ThreadFavorite.Unknown
        // Scans at most MAX_FAVORITE_PAGES pages, one request each. A thread on page 3 costs three
        // requests.
        for (page in 1..MAX_FAVORITE_PAGES) {
            val rows = myThreadFavorites(page, fresh)
            // A blank favoriteId becomes Present(null).
            rows.firstOrNull { it.tid == tid }?.let { return ThreadFavorite.Present(it.favoriteId.ifBlank { null }) }
            // An empty page ends the scan. If nothing matches within ten full pages, the result is
            // Absent.
            if (rows.isEmpty()) break
        }
        return ThreadFavorite.Absent
    }

    /** Success only means favoriteThread did not throw. */
    suspend fun favoriteThread(tid: String) {
        val hash = formhash()
        io { api.favoriteThread(tid = tid, hash = hash) }
    }

    /** A normal return means success; failures leave only as exceptions. */
    suspend fun unfavoriteThread(favId: String) {
        val hash = formhash()
        io { api.unfavoriteThread(favoriteId = favId, hash = hash) }
    }

    // ── 提醒 ────────────────────────────────────────────────

    suspend fun notices(page: Int, latest: Boolean): List<ForumNotice> {
        // The account and generation are read together under the lock so they describe one
        // session.
        val (owner, version) = synchronized(sessionLock) { _account.value to sessionVersion }
        return io {
            // Checked before the request so that no network call is made for a session that is
            // already gone.
            requireCurrentSession(owner.uid, version)
            val rawNotices = api.notices(page, latest)
            withCurrentSession(owner.uid, version) {
                // A notice counts as newly seen when the server marks it unread and it is not in
                // the owner's saved read set.
                val newlySeen = rawNotices.filter { it.isUnread && !noticeRead.isRead(owner.uid, it.id) }
                newlySeen.forEach { unreadNoticeIds.add(it.id) }
                // Drops ids that were marked read since they were added, including ones not on
                // this page.
                unreadNoticeIds.removeAll { noticeRead.isRead(owner.uid, it) }
                noticeRead.saveUnreadIds(owner.uid, unreadNoticeIds)
                updateUnreadCount()
                // The unread flag comes from the local set, not from the server. Each notice is
                // stamped with its owner and generation so markNoticesRead can send it back to the
                // right session.
                rawNotices.map { notice ->
                    notice.copy(
                        isUnread = notice.id in unreadNoticeIds,
                        readOwnerUid = owner.uid,
                        readSessionVersion = version,
                    )
                }
            } ?: throw CancellationException("Forum session changed") // session switched while loading
        }
    }

    /** First notice page, fresh from the server, for the message notifications. */
    suspend fun fetchNotices(): List<ForumNotice> = notices(1, true)

    fun isNoticeRead(id: String): Boolean = noticeRead.isRead(_account.value.uid, id)

    /** Marks the notices read for the owner and session they were loaded under. */
    fun markNoticesRead(notices: List<ForumNotice>) {
        // Notices stamped with an older generation are skipped, and the rest are grouped by owner.
        // For example, notices loaded before a logout are not marked for the new session.
        notices.filter { it.readSessionVersion == sessionVersion }.groupBy { it.readOwnerUid }
            .forEach { (owner, list) -> markNoticeIdsRead(owner, list.map { it.id }) }
    }

    fun markNoticeIdsRead(owner: String, ids: List<String>) {
        // A blank owner or an empty list does nothing.
        if (owner.isBlank() || ids.isEmpty()) return
        // Reading, merging and writing the read set under the prefs lock keeps concurrent markers
        // from losing each other's ids. Legacy data is migrated before the read, and blank ids are
        // left out.
        synchronized(noticeRead.prefs) {
            noticeRead.migrateLegacy(owner)
            val read = PrefsCookieStore.mergedRead(noticeRead.readSet("read_ids:$owner"), ids.filter { it.isNotBlank() })
            noticeRead.prefs.edit().putStringSet("read_ids:$owner", read).apply()
        }
        // The saved read set changes for any owner, but the in-memory unread set changes only
        // while that owner is still the current account.
        synchronized(sessionLock) {
            if (owner != _account.value.uid) return
            unreadNoticeIds.removeAll(ids.toSet())
            noticeRead.saveUnreadIds(owner, unreadNoticeIds)
            updateUnreadCount()
        }
    }

    fun updateUnreadCount() {
        // Also called from code that already holds sessionLock, which works because JVM monitors
        // are reentrant.
        _unreadMessageCount.value = synchronized(sessionLock) { unreadNoticeIds.size }
    }

    /** A notice as a message-centre row. */
    fun collapseNotice(notice: ForumNotice): ForumListRow = ForumListRow(
        id = notice.id,
        primary = notice.text,
        secondary = notice.timeText,
        preview = notice.subject,
        iconRes = if (notice.avatar.isBlank()) R.drawable.ic_notice else null,
        avatar = notice.avatar.takeIf { it.isNotBlank() },
        avatarFallback = notice.authorName,
        unread = notice.isUnread && !isNoticeRead(notice.id),
        targetTid = notice.targetTid,
        targetPid = notice.targetPid,
    )

    // ── 短消息 ──────────────────────────────────────────────

    suspend fun pmList(page: Int, latest: Boolean): List<PmConversation> = io { api.pmList(page, latest) }

    /** First conversation page with the read clock it was fetched against. */
    suspend fun fetchPmList(): PmListSnapshot {
        // The uid and read clock are captured before the list request, so the clock value predates
        // the fetched data.
        val (observed, readVersion) = synchronized(sessionLock) { _account.value.uid to pmReadClock }
        return PmListSnapshot(observed, ArrayList<PmConversation?>(pmList(1, true)), readVersion)
    }

    fun markPmConversationRead(toUid: String) {
        // Pre-increment: with the clock at 5, a list fetched then records 5, and opening a
        // conversation afterwards stores 6.
        synchronized(sessionLock) { pmReadVersions[toUid] = ++pmReadClock }
    }

    /**
     * Returns the newest cached snapshot without contacting the server. The conversation is marked
     * read only when a snapshot exists and the session is still current; otherwise a cancellation
     * is thrown.
     */
    suspend fun cachedPmDetail(touid: String): PmHistorySnapshot? {
        val (me, version) = synchronized(sessionLock) { _account.value to sessionVersion }
        return withContext(Dispatchers.IO) {
            try {
                requireCurrentSession(me.uid, version)
                val cache = pmHistory
                val uid = me.uid
                val snapshot = cache.latest(uid, touid)
                val current = withCurrentSession(uid, version) {
                    if (snapshot != null) {
                        markPmConversationRead(touid)
                    }
                    true
                }
                current ?: throw CancellationException("Forum session changed")
                snapshot
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                throw t.toAppException()
            }
        }
    }

    /** The newest page of the conversation with [toUid], fetched and written into the history cache. */
    suspend fun pmDetail(toUid: String): PmDetailPage {
        // A null page asks for the newest page.
        val (me, version) = synchronized(sessionLock) { _account.value to sessionVersion }
        return fetchPmDetail(me.uid, version, toUid, null)
    }

    suspend fun pmOlder(toUid: String, beforePmid: String): PmHistorySnapshot {
        val (me, generation) = synchronized(sessionLock) { _account.value to sessionVersion }
        return withContext(Dispatchers.IO) {
            try {
                // Makes up to three rounds. Each round first looks in the cache for rows before
                // beforePmid and returns them once the session is still current. Otherwise it asks
                // the cache which page holds those rows and fetches that page into the cache.
                repeat(3) {
                    requireCurrentSession(me.uid, generation)
                    pmHistory.before(me.uid, toUid, beforePmid)?.let {
                        requireCurrentSession(me.uid, generation)
                        return@withContext it
                    }
                    val anchorPage = pmHistory.pageBefore(me.uid, toUid, beforePmid)
                        ?: throw IOException("Private message history anchor is unavailable")
                    fetchPmDetail(me.uid, generation, toUid, anchorPage)
                }
                // One last cache lookup after the third fetch. If the rows are still missing, the
                // request fails with an IOException.
                requireCurrentSession(me.uid, generation)
                pmHistory.before(me.uid, toUid, beforePmid)?.let { return@withContext it }
                throw IOException("Private message history changed; retry from the same anchor")
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) { throw t.toAppException() }
        }
    }

    /** Fetches one conversation page (null: the newest) and merges it into the history cache. */
    suspend fun fetchPmDetail(uid: String, gen: Long, toUid: String, page: Int?): PmDetailPage = io {
        // The session is checked before the request and again after it, so a response that arrives
        // after an account switch never reaches the cache.
        requireCurrentSession(uid, gen)
        val detail = api.pmDetail(toUid, page)
        requireCurrentSession(uid, gen)
        cachePmPage(uid, toUid, page, detail, gen)
    }

    /**
     * Places one fetched page at absolute row positions inside the conversation. Higher page
     * numbers hold newer rows, and the newest page ends at the total. For example, with total 45
     * and perPage 20 there are 3 pages. Page 1 covers rows 1–5 when it holds 5 messages, page 2
     * covers rows 6–25, and page 3 or null covers rows 26–45.
     */
    private fun cachePmPage(
        uid: String,
        toUid: String,
        requestedPage: Int?,
        detail: PmDetailPage,
        version: Long,
    ): PmDetailPage {
        val cache = pmHistory
        synchronized(cache) {
            // The NUL separator keeps uid/toUid pairs such as "1"+"23" and "12"+"3" from producing
            // the same key.
            val key = md5Hex(uid + "\u0000" + toUid)
            // Sorted by numeric pmid. A pmid that is not a number sorts as 0.
            val pageMessages = detail.messages.sortedBy { it.pmid.toLongOrNull() ?: 0L }
            // The total is never smaller than the number of rows on this page.
            val total = maxOf(detail.total, pageMessages.size)
            // When the server gives no positive page size, the page's own size is used, with a
            // minimum of 1.
            val perPage = detail.perPage.takeIf { it > 0 } ?: pageMessages.size.coerceAtLeast(1)
            // Ceiling division, so a total of 45 with 20 per page gives 3 pages and a total of 0
            // gives 0.
            val pageCount = if (total == 0) 0 else ((total - 1) / perPage) + 1
            val end = requestedPage?.let { total - (pageCount - it) * perPage } ?: total
            val start = end - pageMessages.size + 1
            // Pages that do not fit inside the conversation are not cached.
            if (requestedPage != null && (
                    pageMessages.isEmpty() ||
                        start < 1 ||
                        end > total
                    )
            ) {
                // Leaves only the synchronized block, so the conversation is still marked read
                // below and the page is still returned.
                return@synchronized
            }

            // Responses requested before the last reset are dropped.
            val current = cache.conversation(uid, toUid)
            // A conversation rebuilt at a newer version ignores responses fetched under older
            // versions.
            if (current != null && version < current.resetVersion) return@synchronized

            // A stale response is one whose version is older than the newest version already
            // merged.
            val stale = current != null && version < current.lastRequestVersion
            // The cached history no longer lines up when rows sit at other positions or the total shrank.
            val conflict = if (current == null) {
                false
            } else {
                val currentIndexes = current.messages.entries
                    .associate { (index, message) -> message.pmid to index }
                if (stale || total >= current.total) {
                    pageMessages.withIndex().any { (row, message) ->
                        val index = start + row
                        val cachedPmid = current.messages[index]?.pmid
                        (cachedPmid != null && cachedPmid != message.pmid) ||
                            currentIndexes[message.pmid].let { it != null && it != index }
                    }
                } else {
                    true
                }
            }
            // A stale response that conflicts with the cached rows is dropped.
            if (conflict && stale) return@synchronized

            // On a conflict, the cached rows are replaced by a new conversation whose resetVersion
            // is this version.
            val conversation = current?.takeIf { !conflict } ?: PmHistoryCache.Conversation(
                total,
                perPage,
                resetVersion = version
            ).also { cache.conversations[key] = it }
            // A stale response that does not conflict keeps the larger total and the cached page
            // size.
            val newTotal = if (stale) maxOf(total, conversation.total) else total
            val newPerPage = if (stale) conversation.perPage else perPage
            var changed = conflict ||
                conversation.total != newTotal ||
                conversation.perPage != newPerPage
            conversation.total = newTotal
            conversation.perPage = newPerPage
            // Records the highest version merged so far, which decides staleness next time.
            conversation.lastRequestVersion = maxOf(conversation.lastRequestVersion, version)
            // Rows are stored at their absolute positions in the conversation.
            pageMessages.forEachIndexed { row, message ->
                if (conversation.messages.put(start + row, message) != message) changed = true
            }
            // Writes to disk only when something changed, or when the conversation has no file
            // yet.
            if (changed || !cache.fileOf(key).isFile) {
                cache.persist(key, conversation)
            }
        }
        // Runs even when the page was not cached.
        markPmConversationRead(toUid)
        return detail
    }

    /** Returns Unit, so success is just returning without an exception. */
    suspend fun sendPm(touid: String, message: String) {
        val hash = formhash()
        io {
            api.sendPm(
                touid = touid,
                message = message,
                hash = hash,
            )
        }
    }

    // ── 发帖 ────────────────────────────────────────────────

    suspend fun submitPost(form: PostForm): PostResult {
        // Every post submission fetches the formhash first.
        val hash = formhash()
        return io { api.submit(form = form, hash = hash) }
    }

    suspend fun submitPost(mode: EditorMode, subject: String, message: String, original: EditablePost?): PostResult =
        submitPost(
            when {
                // An edit reuses the original post's tid and always passes false. A new post
                // passes true only for modes whose key starts with "thread_". Both send an empty
                // attachment list.
                original != null -> PostForm(original.tid, false, subject, message, emptyList(), editOriginal = original)
                else -> PostForm(mode.id, mode.key.startsWith("thread_"), subject, message, emptyList())
            },
        )

    suspend fun reply(tid: String, message: String, quote: DiscuzReplyQuote?, attachments: List<EditorAttachment>): PostResult =
        submitPost(PostForm(tid, false, "", message, attachments.filterNot { it.existing }.map { it.aid }, quote))

    /** A fresh server-side quote of [pid] for a reply to [tid]. */
    suspend fun prepareReplyQuote(tid: String, pid: String, bbcode: String, serverQuote: DiscuzReplyQuote?): DiscuzReplyQuote =
        io { api.replyQuote(tid, pid) }

    suspend fun fetchEditablePost(tid: String, pid: String): EditablePost = io {
        api.fetchEditablePost(
            tid = tid,
            pid = pid,
        )
    }

    /** Uploads [file] as an attachment for [fid]/[tid]; `name` is the uploaded name and `mime` its type. */
    suspend fun uploadAttachment(
        fid: String, tid: String, file: File, name: String, mime: String, image: Boolean, pid: String,
    ): String = io { api.uploadAttachment(fid, tid, file, name, mime, image, pid) }

    suspend fun deleteAttachment(aid: String, tid: String, pid: String) {
        val hash = formhash()
        io {
            api.deleteAttachment(
                aid = aid,
                hash = hash,
                tid = tid,
                pid = pid,
            )
        }
    }

    suspend fun deleteUnusedAttachments(aids: List<String>, onFailure: (String, Throwable) -> Unit) {
        // One formhash is shared by all deletions, and each is sent with blank tid and pid. A
        // failure on one aid goes to onFailure, which runs on the IO dispatcher, and the loop
        // moves on. Cancellation stops the loop.
        val hash = formhash()
        io {
            for (aid in aids) {
                try {
                    api.deleteAttachment(
                        aid = aid,
                        hash = hash,
                        tid = "",
                        pid = "",
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    onFailure(aid, error)
                }
            }
        }
    }

    suspend fun addComment(tid: String, pid: String, message: String) {
        val hash = formhash()
        io { api.addComment(tid, pid, message, hash) }
    }

    /**
     * Same as addComment, with the draft as the message.
     */
    suspend fun postComment(tid: String, pid: String, draft: String) = addComment(tid, pid, draft)

    // ── 用户资料 ────────────────────────────────────────────

    fun cacheProfiles(profiles: Map<String, ForumUserProfile>, generation: Long) {
        // Writes are discarded when the generation has moved on since the data was requested.
        synchronized(sessionLock) { if (sessionGeneration.get() == generation) this.profiles.putAll(profiles) }
    }

    fun cachedUserProfile(uid: String): ForumUserProfile? = synchronized(sessionLock) { profiles[uid] }

    /** A forum user's profile, keyed by uid: the cache first, else the profile page. A failed fetch yields null. */
    suspend fun userProfile(uid: String): ForumUserProfile? = io {
        // A cache hit returns at once from the io block, with no request.
        cachedUserProfile(uid)?.let { return@io it }
        // Captured before the fetch, so a profile that arrives after an account switch is not
        // cached.
        val gen = sessionGeneration.get()
        try {
            val fresh = api.userProfile(uid, false)
            // Stored under the requested uid.
            cacheProfiles(mapOf(uid to fresh), gen)
            fresh
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An Exception gives null. Errors still pass to io, which throws them as
            // AppExceptions.
            null
        }
    }

    /** Own profile with the user-group upgrade progress merged in; null when neither page gives one. */
    suspend fun ownProfile(uid: String, current: ForumUserProfile?, refreshAccount: Boolean): ForumUserProfile? {
        // Captured before the optional account refresh. If that refresh switches the account, the
        // merged profile is returned but not cached.
        val version = sessionVersion
        // A failed refresh is ignored, but cancellation is rethrown.
        if (refreshAccount) runCatching { refreshAccount() }.onFailure { if (it is CancellationException) throw it }
        val fetched = withContext(Dispatchers.IO) {
            // A failed fetch gives null only for an Exception. Any other Throwable is thrown as an
            // AppException.
            runCatching {
                api.userProfile(uid, true)
            }.getOrElse { throwable ->
                when (throwable) {
                    is CancellationException -> throw throwable
                    is Exception -> null
                    else -> throw throwable.toAppException()
                }
            }
        }
        val upgrade = withContext(Dispatchers.IO) {
            // A failure here, other than cancellation, just means no upgrade data.
            runCatching { api.ownUpgrade(uid) }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        }
        // The base is the fetched profile, else the one passed in, else the upgrade data, and null
        // when none exists. Upgrade values take precedence only where they are non-blank or
        // non-null.
        var profile = (fetched ?: current ?: upgrade ?: return null).let { base ->
            if (upgrade == null) base else base.copy(
                groupName = upgrade.groupName.ifBlank { base.groupName },
                levelText = upgrade.levelText.ifBlank { base.levelText },
                credits = upgrade.credits ?: base.credits,
                nextLevelRemaining = upgrade.nextLevelRemaining ?: base.nextLevelRemaining,
                siteCreditsProgress = upgrade.siteCreditsProgress ?: base.siteCreditsProgress,
            )
        }
        // Commas are removed before parsing, so "1,234" becomes 1234. This value is used only when
        // the profile has no credits.
        val accountCredits = _account.value.credits.replace(",", "").trim().toIntOrNull()
        if (profile.credits == null && accountCredits != null) {
            profile = profile.copy(credits = accountCredits)
        }
        cacheProfiles(mapOf(uid to profile), version)
        return profile
    }

    /** Thread/post counts and the favorites count, fetched in parallel. */
    suspend fun profileStats(): ForumProfileStats = try {
        // Runs both requests at once. If either fails, coroutineScope cancels the other and the
        // failure becomes an AppException below.
        coroutineScope {
            val profile = async(Dispatchers.IO) {
                val response = api.http.get(DiscuzSite.api("profile", emptyMap()), api.jsonOpts)
                response.requireSuccess()
                val o = response.json()
                DiscuzApi.loginGuard(o)
                val space = o.obj("Variables")?.obj("space")
                // A response without a space object counts as zero threads and zero posts.
                if (space != null) space.int("threads") to space.int("posts") else 0 to 0
            }
            val favorites = async(Dispatchers.IO) {
                val response = api.http.get(DiscuzSite.favorites(1), api.jsonOpts)
                response.requireSuccess()
                val o = response.json()
                DiscuzApi.loginGuard(o)
                // A missing count counts as zero favorites.
                o.obj("Variables")?.int("count") ?: 0
            }
            // Calling await twice on profile returns the same completed result both times.
            ForumProfileStats(threads = profile.await().first, posts = profile.await().second, favorites = favorites.await())
        }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        throw t.toAppException()
    }

    private companion object {
        /**
         * Caps threadFavorite's scan of the favorites list.
         */
        const val MAX_FAVORITE_PAGES = 10
    }
}
