/*
 * Shows a book's chapter catalog from CatalogViewModel in a RecyclerView, made of volume header
 * rows and chapter rows, with a fast scroller, volume folding, reversed order and keyword search.
 * Jumping to a chapter takes two steps: its volume is removed from collapsedVolumes and the view
 * model re-emits, then the chapter's row key is put into _scrollTarget. scrollToTarget consumes
 * that key only once the adapter's current list equals the state's content, so it is called both
 * from the scrollTarget collector and from submitList's commit callback. With the fromReader
 * extra, the page takes the reader theme's palette before any listener is installed. Tapping a
 * chapter opens ReaderActivity and finishes this screen.
 */
package com.telviza.xiaoxiaoshuo8.ui.book

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.widget.EditText

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ActivityCatalogBinding
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderActivity
import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderPalette
import com.telviza.xiaoxiaoshuo8.ui.reader.palette
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 目录页:分卷章节列表,支持卷折叠、快速滚动与定位当前阅读章节。
 */
class CatalogActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context, bookUrl: String, title: String) {
            // No "fromReader" extra is added here, so screens opened through this entry point keep
            // the default colors.
            context.startActivity(Intent(context, CatalogActivity::class.java).putExtra("url", bookUrl).putExtra("title", title))
        }
    }

    /**
     * Lazy, so the intent is read on first use; a missing extra becomes an empty string, and that
     * is what the view model factory receives.
     */
    private val bookUrl by lazy { intent.getStringExtra("url").orEmpty() }
    private val bookTitle by lazy { intent.getStringExtra("title").orEmpty() }

    /**
     * bookUrl is resolved once, when the factory first runs in onCreate, so the intent replaced in
     * onNewIntent does not change which book this view model holds.
     */
    private val viewModel: CatalogViewModel by viewModels {
        CatalogViewModel.Factory(container(), bookUrl)
    }
    private lateinit var binding: ActivityCatalogBinding
    private lateinit var adapter: ChapterAdapter

    /**
     * Stays null unless the screen was opened with fromReader.
     */
    private var readerPalette: ReaderPalette? = null

    /** 从阅读器进入时使用的、跟随阅读主题的行配色(供章节行取用)。 */
    private var rowColors: CatalogRowColors? = null

    /**
     * Recolors a menu title by replacing it with a span over the whole string; an empty or null
     * title is left as it is.
     */
    private fun tintMenuTitle(color: Int, item: MenuItem) {
        val title = item.title?.toString().orEmpty()
        if (title.isEmpty()) return
        item.title = SpannableString(title).apply {
            setSpan(ForegroundColorSpan(color), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * “定位现阅读位置”:展开正在读的章节所在的卷,并把该章节设为滚动目标,由 [scrollToTarget] 消费。
     */
    fun locateReading() {
        // Returns early while nothing is loaded, when there is no reading URL, or when that URL
        // maps to no volume.
        if (viewModel.state.value.contentOrNull == null) return
        val readingUrl = viewModel.readingUrl ?: return
        val volume = viewModel.contents.groupId(readingUrl) ?: return
        // The volume is expanded and re-emitted before the target is set, so the next rows contain
        // the chapter; scrollToTarget keeps the target until those rows are committed.
        viewModel.collapsedVolumes.remove(volume)
        viewModel.emit()
        viewModel._scrollTarget.value = readingUrl
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCatalogBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 从阅读器进来则整页跟随阅读主题(背景/状态栏/标题/菜单/章节行)。
        val fromReader = intent.getBooleanExtra("fromReader", false)
        if (fromReader) {
            val palette = viewModel.readerTheme.palette(this)
            readerPalette = palette
            // The adapter reads these through its colors lambda; they stay null otherwise, and
            // rows then use their own colors.
            rowColors = CatalogRowColors(
                palette.text, // 章节名保持正文色可读
                palette.bar,
                palette.barText,
                palette.bar,
            )
            binding.state.messageColor = palette.text
            window.setBackgroundDrawable(ColorDrawable(palette.background))
            binding.root.setBackgroundColor(palette.background)
            // Toolbar
            binding.toolbar.setBackgroundColor(palette.bar)
            binding.toolbar.setTitleTextColor(palette.barText)
            binding.toolbar.setNavigationIconTint(palette.barText)
            val menu = binding.toolbar.menu
            // Only the items the toolbar menu holds at this point are tinted.
            for (i in 0 until menu.size()) {
                val mi = menu.getItem(i)
                mi?.icon?.setTint(palette.barText)
                if (mi != null) tintMenuTitle(palette.barText, mi) // 菜单文字也跟随主题
            }
            binding.divider.setBackgroundColor(palette.bar)
            // 快速滚动条:轨道取正文色的 24% 不透明度
            binding.fastScroller.apply {
                thumbPaint.color = palette.text
                // Keeps the RGB of palette.text and replaces its alpha with (0.24 × 255).toInt() =
                // 61 (0x3D); for example, 0xFF333333 becomes 0x3D333333.
                trackPaint.color = (palette.text and 0xFFFFFF) or
                    ((0.24f.coerceIn(0f, 1f) * 255).toInt() shl 24)
                bubblePaint.color = palette.bar
                bubbleTextPaint.color = palette.barText
                invalidate()
            }
            // 状态栏/导航栏配色跟随阅读主题
            window.statusBarColor = palette.bar
            // Light navigation-bar icons are not available before Android O, so in that case a
            // black bar is used instead of a possibly light page background.
            window.navigationBarColor =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && palette.lightStatusBarIcons) Color.BLACK else palette.background
            WindowInsetsControllerCompat(window, binding.root).apply {
                isAppearanceLightStatusBars = palette.lightStatusBarIcons
                isAppearanceLightNavigationBars = palette.lightStatusBarIcons
            }
        }

        binding.toolbar.title = bookTitle.ifBlank { getString(R.string.catalog_title) }
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.state.onRetry = { viewModel.load() }

        // CLEAR_TOP with SINGLE_TOP reuses a ReaderActivity already in the task, which receives
        // the intent in onNewIntent, instead of stacking a new one.
        adapter = ChapterAdapter(
            onClick = { chapter ->
                // 点章节 → 进入阅读器并关闭目录
                startActivity(
                    Intent(this, ReaderActivity::class.java)
                        .putExtra("bookUrl", bookUrl)
                        .putExtra("bookTitle", bookTitle)
                        .putExtra("chapterUrl", chapter.chapter.url)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                        ),
                )
                finish()
            },
            onVolumeClick = { viewModel.toggleVolume(it) },
            colors = { rowColors },
        )
        val lm = LinearLayoutManager(this)
        binding.recycler.layoutManager = lm
        binding.recycler.adapter = adapter
        binding.recycler.setHasFixedSize(true)

        // 快速滚动条挂到列表上(先从旧列表解绑)
        val scroller = binding.fastScroller
        // Detaches the scroller's listeners from any list it was attached to before, so they are
        // not registered twice.
        scroller.recycler?.removeOnScrollListener(scroller.scrollListener)
        scroller.recycler?.removeOnLayoutChangeListener(scroller.layoutListener)
        scroller.recycler = binding.recycler
        binding.recycler.addOnScrollListener(scroller.scrollListener)
        binding.recycler.addOnLayoutChangeListener(scroller.layoutListener)
        // Posted so that the scroller redraws after the list's first layout.
        binding.recycler.post { scroller.invalidate() }

        // Bubble text: a volume's title or the unassigned label; a chapter's volume name or, when
        // that is blank, its own title. A 20-character label becomes its first 15 characters plus
        // "…".
        binding.fastScroller.labelProvider = { pos ->
            when (val row = adapter.currentList.getOrNull(pos)) {
                is CatalogRow.VolumeHeader -> row.title.ifBlank { getString(R.string.catalog_unassigned) }
                is CatalogRow.ChapterItem ->
                    row.chapter.catalogVolume.ifBlank { row.chapter.title }
                null -> null
            }?.let { if (it.length > 16) it.take(15) + "…" else it }
        }

        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_locate_reading -> {
                    locateReading()
                    true
                }
                R.id.action_reverse -> {
                    viewModel.toggleDescending()
                    true
                }
                R.id.action_expand -> {
                    viewModel.expandAll()
                    true
                }
                R.id.action_collapse -> {
                    viewModel.collapseAll()
                    true
                }
                // searchCatalog's Boolean result is not used here; a blank query or no match
                // simply shows no result dialog.
                R.id.action_search -> {
                    val input = EditText(this).apply {
                        hint = getString(R.string.catalog_search_hint)
                    }
                    MaterialAlertDialogBuilder(this)
                        .setTitle(getString(R.string.search_in_book))
                        .setView(input)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            searchCatalog(input.text.toString())
                        }
                        .setNegativeButton(R.string.common_cancel, null)
                        .show()
                    true
                }
                else -> false
            }
        }

        // Runs on every new target; if the rows are not yet committed it returns, and the
        // submitList callback tries again.
        collect(viewModel.scrollTarget) {
            scrollToTarget()
        }

        // Local to this onCreate, so a recreated activity locates the reading chapter again after
        // its first content.
        var firstLoad = true
        collect(viewModel.state) { s ->
            binding.state.render(s, binding.recycler)
            val rows = s.contentOrNull ?: return@collect
            // The callback runs once DiffUtil has applied the list, which is when currentList
            // equals the state's content.
            adapter.submitList(rows) { scrollToTarget() }
            if (firstLoad) {
                firstLoad = false
                locateReading() // 初次加载后定位至正在读的章节
            }
        }
    }

    // 复用实例时更新 intent
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of the intent see the new extras; bookUrl and bookTitle keep the values they
        // read first.
        setIntent(intent)
    }

    /** 将 scrollTarget 对应的行滚至顶部,成功消费后清空。 */
    fun scrollToTarget() {
        val target = viewModel.scrollTarget.value ?: return
        val rows = adapter.currentList
        // Compares the lists by equality; a mismatch means a newer list is still being diffed.
        if (rows != viewModel.state.value.contentOrNull) return // 等 DiffUtil 将新行提交
        // 按 CatalogRow.key 找到目标行
        val index = rows.indexOfFirst { it.key == target }
        // When no row has the key (for example, its volume is still collapsed), the target stays
        // set for a later call; clearing it on success stops it from scrolling again on the next
        // list.
        if (index >= 0) {
            (binding.recycler.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, 0)
            viewModel._scrollTarget.value = null
        }
    }

    private fun searchCatalog(query: String): Boolean {
        if (viewModel.state.value.contentOrNull == null) return false
        val keyword = query.trim().ifEmpty { null } ?: return false
        // Builds rows from contents with the current order, cached URLs and reading URL, without
        // passing collapsedVolumes.
        val rows = viewModel.contents.rows(viewModel.descending, viewModel.cachedUrls, viewModel.readingUrl)
            .filter { r -> r.title.contains(keyword, true) } // 按标题关键字过滤,忽略大小写
        if (rows.isEmpty()) return false
        val titles = rows.map { it.title }.toTypedArray<CharSequence>()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.reader_search_results)
            .setItems(titles) { _, idx ->
                // Expand the chapter's volume first so its row exists when scrollToTarget checks.
                (rows[idx] as? CatalogRow.ChapterItem)?.let { viewModel.contents.groupId(it.chapter.url) }?.let {
                    viewModel.collapsedVolumes.remove(it)
                    viewModel.emit()
                }
                viewModel._scrollTarget.value = rows[idx].key
            }
            .show()
        // True only when a result dialog was shown.
        return true
    }
}
