/*
 * A bottom sheet of reading controls covers font size, font face, line and paragraph spacing,
 * theme, page-turn mode and volume-key paging. Each control starts from one snapshot of the stored
 * settings. Every user change becomes a copy-transform passed through update() to the preferences
 * store. A collector tied to the view lifecycle then refreshes the font labels and the volume-key
 * switch visibility whenever the settings change. The font face itself is picked in a nested sheet
 * opened from here.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.local.PageTurnMode
import com.telviza.xiaoxiaoshuo8.data.local.ReaderPrefsStore
import com.telviza.xiaoxiaoshuo8.data.local.ReaderSettings
import com.telviza.xiaoxiaoshuo8.data.local.ReaderTheme
import com.telviza.xiaoxiaoshuo8.databinding.SheetReaderSettingsBinding
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.google.android.material.chip.Chip
import kotlinx.coroutines.launch

class ReaderSettingsSheet : ReaderOptionsSheet() {

    /**
     * Holds a value only between onCreateView and onDestroyView, so reading binding outside that
     * window throws.
     */
    private var _binding: SheetReaderSettingsBinding? = null
    private val binding get() = _binding!!

    /**
     * Lazy because requireContext() only works once the fragment is attached.
     */
    private val prefs: ReaderPrefsStore by lazy { requireContext().container().readerPrefs }

    // 阅读字体可选清单
    private val fonts: ReaderFontCatalog by lazy { requireContext().container().readerFonts }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SheetReaderSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // One snapshot seeds every control below, and later changes reach only the fields the
        // collector refreshes.
        val s = prefs.settings.value

        // 字号步进：A− / A+，逐级 ±1sp，范围 13~34。
        binding.fontValue.text = getString(R.string.reader_font_value, s.fontSizeSp)
        binding.btnFontMinus.setOnClickListener { changeFont(-1) }
        binding.btnFontPlus.setOnClickListener { changeFont(+1) }

        // 阅读字体行：显示当前字体名，点击打开二级选择面板。
        binding.fontCurrent.text = fonts.labelFor(s.fontKey)
        binding.fontHeader.setOnClickListener {
            // The tag check stops repeated taps from stacking a second font sheet on the child
            // manager.
            if (childFragmentManager.findFragmentByTag("reader_fonts") == null) {
                ReaderFontSheet().show(childFragmentManager, "reader_fonts")
            }
        }

        // 跟随 viewLifecycleOwner 收集设置变化，刷新字号显示。
        viewLifecycleOwner.lifecycleScope.launch {
            // The coroutine is cancelled when the view is destroyed, and the null check also skips
            // an emission that arrives after the binding is cleared.
            prefs.settings.collect { update ->
                if (_binding == null) return@collect
                val updateFontSp = update.fontSizeSp
                binding.fontValue.text = getString(R.string.reader_font_value, updateFontSp)
                binding.fontCurrent.text = fonts.labelFor(update.fontKey)
                // This mirrors the initial visibility set further down, so picking Scroll hides
                // the switch at once.
                binding.switchVolumeKey.visibility =
                    if (update.pageTurnMode == PageTurnMode.Scroll) View.GONE else View.VISIBLE
            }
        }

        // 行距：限制在 1.0~2.4，超出范围吸附到最近端点。
        binding.sliderLine.value = s.lineSpacing.coerceIn(1.0f, 2.4f)
        // The fromUser filter keeps the programmatic value assignment above from being written
        // back to the store.
        binding.sliderLine.addOnChangeListener { _, value, fromUser ->
            if (fromUser) update { it.copy(lineSpacing = value) }
        }
        // 段距：限制在 0~2。
        binding.sliderPara.value = s.paragraphSpacing.coerceIn(0f, 2f)
        // A stored value outside 0 to 2 is only clamped for display, and the store keeps it until
        // the user drags the slider.
        binding.sliderPara.addOnChangeListener { _, value, fromUser ->
            if (fromUser) update { it.copy(paragraphSpacing = value) }
        }

        // 主题：每个主题一个可选中的 chip，点击即写入。
        ReaderTheme.entries.forEach { theme ->
            binding.themeGroup.addView(Chip(requireContext()).apply {
                setText(
                    when (theme) {
                        ReaderTheme.Paper -> R.string.reader_bg_paper
                        ReaderTheme.Green -> R.string.reader_bg_green
                        ReaderTheme.Blue -> R.string.reader_bg_blue
                        ReaderTheme.Sepia -> R.string.reader_bg_sepia
                        ReaderTheme.Night -> R.string.reader_bg_night
                    }
                )
                // This converts dp to pixels, so on a density-2.0 screen 8 becomes 16 px of
                // padding.
                chipStartPadding = 8f * resources.displayMetrics.density
                chipEndPadding = 8f * resources.displayMetrics.density
                textStartPadding = 2f * resources.displayMetrics.density
                textEndPadding = 2f * resources.displayMetrics.density
                isCheckable = true
                isCheckedIconVisible = false
                // The checked state comes only from the snapshot, and the collector does not
                // re-sync theme chips.
                isChecked = theme == s.theme
                setOnClickListener { update { it.copy(theme = theme) } }
            })
        }

        // 翻页方式：3 个互斥 chip
        val pageTurn = s.pageTurnMode
        PageTurnMode.entries.forEach { mode ->
            binding.modeGroup.addView(Chip(requireContext()).apply {
                setText(
                    when (mode) {
                        PageTurnMode.Cover -> R.string.reader_page_mode_cover
                        PageTurnMode.None -> R.string.reader_page_mode_none
                        PageTurnMode.Scroll -> R.string.reader_page_mode_scroll
                    }
                )
                isCheckable = true
                isCheckedIconVisible = false
                isChecked = mode == pageTurn
                // Writing the mode lets the collector toggle the volume-key switch visibility.
                setOnClickListener { update { it.copy(pageTurnMode = mode) } }
            })
        }
        // 音量键翻页：滚动模式下隐藏。
        binding.switchVolumeKey.visibility =
            if (pageTurn == PageTurnMode.Scroll) View.GONE else View.VISIBLE
        // The state is set before the listener is attached, so seeding it does not write a
        // setting.
        binding.switchVolumeKey.isChecked = s.volumeKeyTurnPage
        binding.switchVolumeKey.setOnCheckedChangeListener { _, checked ->
            update { it.copy(volumeKeyTurnPage = checked) }
        }
    }

    /**
     * The size moves in single steps and is clamped, so 34 plus one stays 34 and 13 minus one
     * stays 13.
     */
    fun changeFont(delta: Int) {
        update {
            it.copy(
                fontSizeSp = (it.fontSizeSp + delta)
                    .coerceIn(13, 34)
            )
        }

        // Sets the label from whatever the store holds right after update, and the collector also
        // refreshes it on emission.
        binding.fontValue.text =
            getString(R.string.reader_font_value, prefs.settings.value.fontSizeSp)
    }

    /** 通过 store 更新阅读设置。 */
    fun update(transform: (ReaderSettings) -> ReaderSettings) {
        // The transform receives the store's current settings, so each change only alters its own
        // field.
        prefs.update(transform)
    }
}
