/*
 * Handles taps on the reader's controls, with classId choosing the control. The choices are
 * reload, close, open the catalog, search, previous or next chapter, and the settings sheet.
 * Chapter actions go through the activity's viewModel and do nothing while a chapter is loading.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import android.content.Intent
import android.view.View
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.telviza.xiaoxiaoshuo8.ui.book.CatalogActivity

class ReaderClickListener(
    private val activity: ReaderActivity,
    private val classId: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            0 -> {
                val viewModel = activity.viewModel
                // Reload is dropped while a chapter or a layout is still loading.
                if (viewModel.loadingChapter || viewModel.loadingLayout) {
                    return
                }
                // A pending request (url, ratio) takes priority; otherwise the current chapter is
                // reloaded at its saved ratio. For example, with no request, currentUrl "a" and
                // ratio 0.4, the call is loadChapter("a", 0.4f).
                val pair = viewModel.request
                    ?: (viewModel.currentUrl to viewModel.ratio)
                val url = pair.first
                // A blank URL leaves nothing to load, so the tap is dropped.
                if (url.isBlank()) {
                    return
                }
                val f = pair.second
                viewModel.loadChapter(url, f.toFloat())
            }
            1 -> {
                activity.finish()
            }
            2 -> {
                val url = activity.bookUrl
                val title = activity.bookTitle
                // The catalog is started with the book's URL and title plus a fromReader flag set
                // to true.
                activity.startActivity(
                    Intent(activity, CatalogActivity::class.java)
                        .putExtra("url", url)
                        .putExtra("title", title)
                        .putExtra("fromReader", true),
                )
            }
            3 -> {
                activity.showSearchDialog(
                    R.string.reader_search,
                    R.string.reader_search_hint,
                    R.string.reader_search_empty,
                    { query -> ReaderActivityCallback(activity, 3).invoke(query) as Boolean },
                )
            }
            4 -> {
                val v = activity.viewModel
                val content = v.content
                // Null content or a missing prevUrl counts as the first chapter and shows a toast;
                // this check runs before the loading check, so the toast can appear during a load.
                if (content == null || content.prevUrl == null) {
                    activity.toast(R.string.reader_first_chapter)
                } else {
                    if (v.loadingChapter) {
                        return
                    }
                    // The previous chapter is requested with ratio 0.0.
                    v.loadChapter(content.prevUrl, 0.0f)
                }
            }
            5 -> {
                val v = activity.viewModel
                val content = v.content
                // This mirrors the previous-chapter case, using nextUrl and the last-chapter
                // toast.
                if (content == null || content.nextUrl == null) {
                    activity.toast(R.string.reader_last_chapter)
                } else {
                    if (v.loadingChapter) {
                        return
                    }
                    v.loadChapter(content.nextUrl, 0.0f)
                }
            }
            else -> {
                // Each tap creates a new settings sheet tagged "reader_settings".
                ReaderSettingsSheet()
                    .show(activity.supportFragmentManager, "reader_settings")
            }
        }
    }
}
