/*
 * Keeps app settings in one private SharedPreferences file and mirrors most of them in StateFlows.
 * Observers therefore see the stored value at construction and every later setter call. Each
 * setter writes the preference first and then updates its flow. The edit is applied
 * asynchronously, so the flow can change before the value reaches disk. Enum settings are stored
 * by constant name and fall back to a default when missing or unrecognised. Forum stats are a
 * plain snapshot of three ints with no flow.
 */
package com.telviza.xiaoxiaoshuo8.data.local

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.telviza.xiaoxiaoshuo8.model.ForumProfileStats
import com.telviza.xiaoxiaoshuo8.ui.shelf.ShelfSort

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 非凭据的应用偏好（头像形状等），经 SharedPreferences 持久化。 */
class AppPrefsStore(context: Context) {

    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /**
     * An unknown stored name makes valueOf throw; runCatching turns that into Circle, leaving the
     * stored string unchanged until the next setAvatarShape.
     */
    private val _avatarShape = MutableStateFlow(
        prefs.getString("avatar_shape", null)
            ?.let { raw -> runCatching { AvatarShape.valueOf(raw) }.getOrNull() }
            ?: AvatarShape.Circle,
    )
    val avatarShape: StateFlow<AvatarShape> = _avatarShape.asStateFlow()

    fun setAvatarShape(shape: AvatarShape) {
        prefs.edit { putString("avatar_shape", shape.name) }
        _avatarShape.value = shape
    }

    /**
     * Defaults to System under the same fallback rule as the avatar shape.
     */
    private val _nightMode = MutableStateFlow(
        prefs.getString("night_mode", null)
            ?.let { raw -> runCatching { NightMode.valueOf(raw) }.getOrNull() }
            ?: NightMode.System,
    )
    val nightMode: StateFlow<NightMode> = _nightMode.asStateFlow()

    fun setNightMode(mode: NightMode) {
        prefs.edit { putString("night_mode", mode.name) }
        _nightMode.value = mode
    }

    /**
     * Boolean settings read true when the key was never written.
     */
    private val _showStickyThreads = MutableStateFlow(prefs.getBoolean("show_sticky_threads", true))
    val showStickyThreads: StateFlow<Boolean> = _showStickyThreads.asStateFlow()

    fun setShowStickyThreads(show: Boolean) {
        prefs.edit { putBoolean("show_sticky_threads", show) }
        _showStickyThreads.value = show
    }

    /** Sort order of the local shelf. */
    val _shelfSort = MutableStateFlow(
        prefs.getString("shelf_sort", null)
            ?.let { raw -> runCatching { ShelfSort.valueOf(raw) }.getOrNull() }
            ?: ShelfSort.RecentRead,
    )
    /**
     * Read-only view over _shelfSort, which starts as RecentRead when the stored name is missing
     * or unknown.
     */
    val shelfSort: StateFlow<ShelfSort> = _shelfSort.asStateFlow()

    private val _messageNotify = MutableStateFlow(prefs.getBoolean("message_notify", true))
    val messageNotify: StateFlow<Boolean> = _messageNotify.asStateFlow()

    fun setMessageNotify(enabled: Boolean) {
        prefs.edit { putBoolean("message_notify", enabled) }
        _messageNotify.value = enabled
    }

    private val _bookUpdateNotify = MutableStateFlow(prefs.getBoolean("book_update_notify", true))
    val bookUpdateNotify: StateFlow<Boolean> = _bookUpdateNotify.asStateFlow()

    fun setBookUpdateNotify(enabled: Boolean) {
        prefs.edit { putBoolean("book_update_notify", enabled) }
        _bookUpdateNotify.value = enabled
    }

    fun lastForumStats(): ForumProfileStats? {
        // Only the threads key marks a saved snapshot; the posts and favorites counts read 0 if
        // absent.
        if (!prefs.contains("forum_stats_threads")) return null
        return ForumProfileStats(
            threads = prefs.getInt("forum_stats_threads", 0),
            posts = prefs.getInt("forum_stats_posts", 0),
            favorites = prefs.getInt("forum_stats_favorites", 0),
        )
    }

    fun saveForumStats(stats: ForumProfileStats) {
        prefs.edit {
            // All three counts go through one editor, so they are applied together.
            putInt("forum_stats_threads", stats.threads)
                .putInt("forum_stats_posts", stats.posts)
                .putInt("forum_stats_favorites", stats.favorites)
        }
    }
}
