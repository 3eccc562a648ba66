/*
 * Shows one chapter either as pages in ReaderPageView or as a scrolling paragraph list, chosen by
 * the page-turn mode in the settings. Button clicks and flow updates go to ReaderClickListener and
 * ReaderActivityCallback, each built with a branch index. The activity measures fonts into a
 * LayoutSpec and hands it to the view model for pagination. The view model's positionVersion ties
 * position restores to the state they were made for. Mode changes and search jumps bump it, and
 * restyling captures it, so outdated restores are skipped. Scroll ratios report progress, which is
 * saved and flushed on pause.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextPaint
import android.view.KeyEvent
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.data.local.PageTurnMode
import com.telviza.xiaoxiaoshuo8.databinding.ActivityReaderBinding
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import kotlinx.coroutines.launch

/**
 * 阅读页：extras "bookUrl"、"bookTitle"，可选 "chapterUrl"（缺省时接着上次的进度，或从第一章开始）。
 * 翻页模式用 [ReaderPageView]，滚动模式用段落列表；点击与渲染交给 ReaderClickListener /
 * [ReaderActivityCallback] 的各个分支。
 */
class ReaderActivity : AppCompatActivity() {

    val bookUrl by lazy { ReaderActivityValues(this, 0).invoke() as String }
    val bookTitle by lazy { ReaderActivityValues(this, 3).invoke() as String }
    internal val fontCatalog by lazy { ReaderActivityValues(this, 4).invoke() as ReaderFontCatalog }

    val viewModel: ReaderViewModel by viewModels {
        ReaderActivityValues(this, 5).invoke() as ViewModelProvider.Factory
    }
    lateinit var binding: ActivityReaderBinding
    /**
     * A tap on any paragraph in scroll mode toggles both bars, like a tap on the page view.
     */
    val paragraphAdapter = ParagraphAdapter(onTap = { toggleBars() })

    /** 程序在滚动列表（恢复位置）时为真，此时的滚动不记为阅读进度。 */
    var restoringScroll = false
    var lastScrollPositionVersion = -1L
    /**
     * applySettings starts font resolution whenever the settings' fontKey differs from this value.
     */
    var resolvedFontKey: String? = null
    /**
     * Null until a font is resolved; layout and paragraphs then use Typeface.DEFAULT.
     */
    var resolvedTypeface: Typeface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReaderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Each button gets its own listener, whose branch is picked by the index passed in.
        binding.errorText.setOnClickListener(ReaderClickListener(this, 0))
        binding.btnBack.setOnClickListener(ReaderClickListener(this, 1))
        binding.btnCatalog.setOnClickListener(ReaderClickListener(this, 2))
        binding.btnSearch.setOnClickListener(ReaderClickListener(this, 3))
        binding.btnPrev.setOnClickListener(ReaderClickListener(this, 4))
        binding.btnNext.setOnClickListener(ReaderClickListener(this, 5))
        binding.btnSettings.setOnClickListener(ReaderClickListener(this, 6))

        binding.scrollView.layoutManager = LinearLayoutManager(this)
        binding.scrollView.adapter = paragraphAdapter
        binding.scrollView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Scrolls made while restoring a position are not reported, so they cannot
                // overwrite the saved ratio.
                if (restoringScroll) return
                // Range is the total height minus the visible part; an offset of 500 on a range of
                // 2000 reports 0.25. Content that fits on screen gives 0 and reports nothing.
                val range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()
                if (range > 0) viewModel.onScrollRatio(recyclerView.computeVerticalScrollOffset().toFloat() / range)
            }
        })
        binding.pageView.onTap = { toggleBars() }
        binding.pageView.onTurn = { forward -> turn(forward) }
        // Posted instead of called directly, so pushLayoutSpec runs after the size callback has
        // returned.
        binding.pageView.onSizeChange = { binding.pageView.post(PushLayoutSpecRunnable(this, 0)) }

        collect(viewModel.settings) { ReaderActivityCallback(this, 0).invoke(it) }
        collect(viewModel.ui) { ReaderActivityCallback(this, 1).invoke(it) }
        // The chapter is opened only when the view model has neither content nor a pending
        // request, so recreating the activity does not reload it.
        viewModel.start()
        if (viewModel.content == null && viewModel.request == null) openChapter(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later intent reads see the new extras; bookUrl is lazy and keeps its
        // first value.
        setIntent(intent)
        openChapter(intent)
    }

    /** intent 指定的章节；没有时接着上次的进度，再没有则从目录第一章开始。 */
    private fun openChapter(intent: Intent) {
        val progress = container().bookRepository.progressOf(bookUrl)
        val url = intent.getStringExtra("chapterUrl")
        when {
            // The saved ratio is used only when the requested chapter is the saved one; any other
            // chapter opens at the top.
            url != null -> viewModel.loadChapter(url, if (url == progress?.chapterUrl) progress.ratio else 0f)
            progress != null -> viewModel.loadChapter(progress.chapterUrl, progress.ratio)
            else -> lifecycleScope.launch {
                // If fetching the chapter list fails or the list is empty, nothing is loaded.
                runCatching { viewModel.source.chapters(bookUrl) }.getOrNull()?.firstOrNull()?.let { viewModel.loadChapter(it.url) }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Progress is handed to the repository first, so the flush that follows includes it.
        viewModel.saveProgress()
        // 离开阅读页时立即落盘，不等节流。
        lifecycleScope.launch { container().bookRepository.flushProgress() }
    }

    /** 翻页模式下翻一页：先准备（必要时加载邻章），就绪后提交。 */
    private fun turn(forward: Boolean) {
        lifecycleScope.launch {
            // The turn is committed only when preparation reports ready.
            turnPage(forward) { ready -> if (ready) ReaderActivityCallback(this@ReaderActivity, 2).invoke(forward) }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val settings = viewModel.settings.value
        // Volume keys turn pages only when that setting is on and the mode is not scroll. Down
        // goes forward, and returning true keeps the system from changing the volume.
        if (settings.volumeKeyTurnPage && settings.pageTurnMode != PageTurnMode.Scroll &&
            (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        ) {
            turn(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Both must match: a restore made for another version, or for a paged mode, is stale.
     */
    fun isCurrentScroll(version: Long): Boolean =
        version == viewModel.positionVersion && viewModel.mode == PageTurnMode.Scroll

    fun toggleBars() {
        // Both bars follow the top bar's state, so they always show or hide together.
        val show = binding.topBar.visibility != View.VISIBLE
        binding.topBar.visible(show)
        binding.bottomBar.visible(show)
    }

    /** 按当前设置与字体量出排版参数；有变化时交给视图模型重新分页。 */
    fun pushLayoutSpec() {
        val view = binding.pageView
        val s = viewModel.settings.value
        // scaledDensity turns sp into px: 18 sp at 2.0 gives 36 px body text, and the title at 21
        // sp gives 42 px.
        val density = resources.displayMetrics.scaledDensity
        val face = resolvedTypeface ?: Typeface.DEFAULT
        val body = PaintTextMeasurer(TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            textSize = s.fontSizeSp * density
            typeface = face
        }, s.lineSpacing)
        val title = PaintTextMeasurer(TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            textSize = (s.fontSizeSp + 3) * density
            typeface = Typeface.create(face, Typeface.BOLD)
        }, s.lineSpacing)
        // The available area is the page view's size minus its padding, and the paragraph gap
        // scales with the font size.
        val spec = LayoutSpec(
            (view.width - view.paddingLeft - view.paddingRight).toFloat(),
            (view.height - view.paddingTop - view.paddingBottom).toFloat(),
            body,
            s.fontSizeSp * density * s.paragraphSpacing,
            s.fontSizeSp * density * 1.6f,
            title,
        )
        // The view always gets the new spec, but pagination reruns only when the spec's key
        // differs from the current one.
        view.spec = spec
        if (spec.key == viewModel.layout?.key) return
        viewModel.layout = spec
        viewModel.paginate()
    }

    /** 应用阅读设置：配色、字体、字号间距与翻页方式。 */
    fun applySettings() {
        val s = viewModel.settings.value
        // The font is resolved asynchronously; until it is ready the old or default typeface stays
        // in use.
        if (s.fontKey != resolvedFontKey) lifecycleScope.launch { resolveFontAndApply(s.fontKey) }
        val palette = s.theme.palette(this)
        window.setBackgroundDrawable(ColorDrawable(palette.background))
        binding.root.setBackgroundColor(palette.background)
        for (bar in listOf(binding.topBar, binding.bottomBar)) bar.setBackgroundColor(palette.bar)
        for (text in listOf(binding.btnBack, binding.bookTitle, binding.btnCatalog, binding.btnSearch, binding.btnPrev, binding.btnSettings, binding.btnNext)) {
            text.setTextColor(palette.barText)
        }
        binding.errorText.setTextColor(palette.text)
        binding.pageView.textColor = palette.text
        binding.pageView.pageColor = palette.background
        binding.pageView.mode = s.pageTurnMode
        val scroll = s.pageTurnMode == PageTurnMode.Scroll
        binding.scrollView.visible(scroll)
        binding.pageView.visible(!scroll)
        // 滚动模式：改了字号间距后，下一帧前按改前的比例恢复位置。
        val versionBeforeStyle = viewModel.positionVersion
        val ratioBeforeStyle = viewModel.ratio
        paragraphAdapter.textColor = palette.text
        paragraphAdapter.fontSizeSp = s.fontSizeSp.toFloat()
        paragraphAdapter.lineSpacing = s.lineSpacing
        paragraphAdapter.paraSpacing = s.paragraphSpacing
        paragraphAdapter.bodyFace = resolvedTypeface ?: Typeface.DEFAULT
        paragraphAdapter.titleFace = Typeface.create(paragraphAdapter.bodyFace, Typeface.BOLD)
        // Every paragraph is rebound, because all style fields changed at once.
        paragraphAdapter.notifyDataSetChanged()
        if (scroll) {
            // Runs once, right before the next draw, after the restyled paragraphs have been laid
            // out.
            OneShotPreDrawListener.add(
                binding.scrollView,
                ApplySettingsPreDrawRunnable(binding.scrollView, this, versionBeforeStyle, ratioBeforeStyle),
            )
        }
        // Switching mode stores the new mode, bumps the version so restores for the old mode are
        // dropped, and paginates again.
        if (viewModel.mode != s.pageTurnMode) {
            viewModel.turnMode = s.pageTurnMode
            // 换了显示方式：重新定位到当前比例。
            viewModel.positionVersion++
            viewModel.paginate()
        }
        binding.pageView.invalidate()
        // Measured last, so the spec reflects the new font size and spacing; an unchanged key
        // causes no extra pagination.
        pushLayoutSpec()
    }

    fun onParagraphsCommitted(ui: ReaderUi, ratio: Float) {
        // Applies the scroll restore for these paragraphs at the given ratio.
        ScrollPositionRestore(ui, this, ratio).invoke()
    }

    fun onSearchHitReached(chapterUrl: String, hit: BookSearchHit) {
        // Only jump when the hit belongs to the chapter currently shown.
        if (chapterUrl == viewModel.currentUrl && !viewModel.loadingChapter) {
            // A hit whose paragraph index is outside the current content is ignored.
            val paragraph = viewModel.content?.paragraphs?.getOrNull(hit.paragraphIndex)
            if (paragraph != null) {
                viewModel.pendingSearchHit = hit
                // Bumping the version makes pending restores tied to the old version bail
                // out.
                viewModel.positionVersion += 1L
                // Paged modes re-paginate to land on the hit. Scroll mode only re-emits.
                if (viewModel.mode != PageTurnMode.Scroll) {
                    viewModel.paginate()
                } else {
                    // Scroll mode needs no new pages; emitting the state again lets the list move
                    // to the hit.
                    viewModel.emit()
                }
            }
        }
    }
}
