/*
 * Shows the reader's font choices in a bottom sheet with two row containers: a main list and a
 * collapsible list of system families, whose keys start with "family:". renderOptions splits the
 * options and hands each container to syncOptions, which matches rows to options through the view
 * tag holding the font key, then reuses, creates, removes or reorders rows. updateSelection then
 * checks the row whose tag equals the font key in readerPrefs. Coroutines tied to the view
 * lifecycle re-render when the options, unavailable fonts or settings change. Import and delete go
 * through readerFonts and re-render from the list it returns.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.children
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.local.withFontFamily
import com.telviza.xiaoxiaoshuo8.databinding.SheetReaderFontsBinding
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal class ReaderFontSheet : ReaderOptionsSheet() {
    /**
     * Set in onViewCreated and cleared in onDestroyView, so renderOptions and updateSelection do
     * nothing while it is null.
     */
    private var binding: SheetReaderFontsBinding? = null
    /**
     * Registered when the fragment is constructed, so the launcher is ready before the import
     * button can fire it.
     */
    private val importFont = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val b = binding
        // The uri is null when the picker is dismissed without a choice; a null binding means the
        // view is gone and there is no button to update.
        if (uri == null || b == null) return@registerForActivityResult
        val app = container(requireContext())
        lifecycleScope.launch {
            val fonts = app.readerFonts
            // 导入期间禁用按钮，并在按钮上显示进度文案
            b.importButton.isEnabled = false
            b.importButton.setText(R.string.reader_font_importing)
            try {
                val option = fonts.importFont(uri)
                // 立刻 resolve 一次，校验字体是否能被 Typeface 加载
                fonts.resolve(option.key)
                // resolve records a font that Typeface cannot load in unavailableFonts, so
                // membership here means the import failed to load.
                if (option.key !in fonts.unavailableFonts.value) {
                    app.readerPrefs.update { settings ->
                        settings.copy(fontKey = option.key)
                    }
                    sheetRender(fonts.cachedOptions())
                } else {
                    // 无法加载的字体不保留
                    sheetRender(fonts.deleteFont(option.key))
                    Toast.makeText(requireContext(), R.string.reader_font_import_failed, Toast.LENGTH_LONG).show()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Toast.makeText(requireContext(), R.string.reader_font_import_failed, Toast.LENGTH_LONG).show()
            } finally {
                // 无论成功失败都恢复按钮状态
                b.importButton.isEnabled = true
                b.importButton.setText(R.string.reader_font_import)
            }
        }
    }

    /**
     * Only forwards to renderOptions.
     */
    private fun sheetRender(options: List<ReaderFontOption>) = renderOptions(options)

    /**
     * Inflates without attaching to the parent; onViewCreated binds the same root again and keeps
     * that binding.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = SheetReaderFontsBinding.bind(inflater.inflate(R.layout.sheet_reader_fonts, container, false))
        .root

    /**
     * The binding is cleared first, so any callback that runs during teardown finds it null.
     */
    override fun onDestroyView() { binding = null; super.onDestroyView() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = SheetReaderFontsBinding.bind(view).also { binding = it }
        val app = container(requireContext())
        b.close.setOnClickListener { dismiss() }
        // The picker accepts any MIME type; the file is only checked afterwards, when resolve
        // tries to load it.
        b.importButton.setOnClickListener { importFont.launch(arrayOf("*/*")) }
        b.toggleButton.setOnClickListener {
            b.systemFontList.isVisible = !b.systemFontList.isVisible
            (it as MaterialButton).setText(if (b.systemFontList.isVisible) R.string.reader_font_system_collapse else R.string.reader_font_system_expand)
        }
        // Renders the cached options at once so the lists are filled before any flow emits.
        renderOptions(app.readerFonts.cachedOptions())
        viewLifecycleOwner.lifecycleScope.launch {
            app.readerFonts.optionsState.collect { renderOptions(it) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // 刷新字体目录，并预先解析思源字体和所有本地导入的字体，让预览文字用真实字体渲染
            val fonts = app.readerFonts
            (requireActivity() as ReaderActivity).refreshFontCatalog()
            // Resolving fills typefaceCache, which bindOption reads to draw the preview in the
            // real font.
            fonts.resolve("source_han")
            // 解析失败的字体会被记录为不可用，选项列表会给出加载失败提示
            fonts.cachedOptions().map { it.key }
                .filter { it.startsWith("local:") }
                .forEach { key ->
                    fonts.cachedOptions().takeIf { options ->
                        options.any { it.key == key }
                    }?.let { fonts.resolve(key) }
                }
            // A single re-render after all resolves, so each row picks up its newly cached
            // typeface.
            renderOptions(fonts.cachedOptions())
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // A settings change only moves the check mark and does not rebuild any rows.
            app.readerPrefs.settings.collect { updateSelection(it.fontKey) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Re-renders so rows that now appear in the unavailable set show their load-failure
            // hint.
            app.readerFonts.unavailableFonts.collect {
                renderOptions(app.readerFonts.cachedOptions())
            }
        }
    }

    private fun renderOptions(options: List<ReaderFontOption>) {
        val b = binding ?: return
        // Every key without the "family:" prefix, local and "source_han" included, goes into the
        // main list.
        b.fontList.syncOptions(options.filterNot { it.key.startsWith("family:") })
        val systemFonts = options.filter { it.key.startsWith("family:") }
        b.systemFontList.syncOptions(systemFonts)
        b.toggleButton.isVisible = b.systemFontList.childCount > 0
        // An empty system list is forced gone, so when system fonts come back it stays collapsed
        // until the toggle is pressed.
        if (b.systemFontList.childCount == 0) b.systemFontList.isGone = true
        b.toggleButton.setText(if (b.systemFontList.isVisible) R.string.reader_font_system_collapse else R.string.reader_font_system_expand)
        // Rows that syncOptions has just inflated start unselected, so the current key is applied
        // again.
        updateSelection(container(requireContext()).readerPrefs.settings.value.fontKey)
    }

    /**
     * Reconciles this container's rows with options by key and leaves the children in the same
     * order as options.
     */
    private fun ViewGroup.syncOptions(options: List<ReaderFontOption>) {
        // A HashSet keeps the check for each existing child's tag at constant time.
        val keep = options.map { it.key }.toHashSet()
        // 批量增删子视图期间暂停布局
        if (Build.VERSION.SDK_INT >= 29) suppressLayout(true)
        try {
            // Walks backwards so that removing a child does not shift the indices still to be
            // visited.
            for (index in childCount - 1 downTo 0) if (getChildAt(index).tag !in keep) removeViewAt(index)
            options.forEachIndexed { index, option ->
                val child = children.firstOrNull { it.tag == option.key }
                    ?: run {
                        val app = container(requireContext())
                        layoutInflater.inflate(R.layout.item_reader_font_option, this, false).apply {
                            isFocusable = true
                            // 让无障碍服务把整行当作可选中的单选项
                            ViewCompat.setAccessibilityDelegate(
                                this,
                                object : AccessibilityDelegateCompat() {
                                    override fun onInitializeAccessibilityNodeInfo(
                                        host: View,
                                        info: AccessibilityNodeInfoCompat,
                                    ) {
                                        super.onInitializeAccessibilityNodeInfo(host, info)
                                        // Reporting the class name as RadioButton makes
                                        // accessibility services announce the row as a radio
                                        // option.
                                        info.className = RadioButton::class.java.name
                                        info.isCheckable = true
                                        // The checked state comes from isSelected, which
                                        // updateSelection sets.
                                        info.isChecked = host.isSelected
                                    }
                                },
                            )
                            // 行视图会被复用，点击时按当前 tag 取字体 key
                            setOnClickListener { row -> app.readerPrefs.update(withFontFamily(row.tag as String)) }
                        }
                    }
                bindOption(child, option)
                // 按 options 列表的顺序排列子视图
                if (indexOfChild(child) != index) {
                    if (child.parent == this) removeView(child)
                    addView(child, index)
                }
            }
        } finally {
            // In finally so that layout resumes even if inflating or binding throws.
            if (Build.VERSION.SDK_INT >= 29) suppressLayout(false)
        }
    }

    /**
     * Sets the tag, label typeface, status hint and delete button for one row; it runs for reused
     * and new rows alike.
     */
    private fun bindOption(view: View, option: ReaderFontOption) {
        val app = container(requireContext())
        val isLocal = option.key.startsWith("local:")
        // tag 用来在 syncOptions 中识别同一条目
        view.tag = option.key
        view.findViewById<TextView>(R.id.font_label).run {
            text = option.label
            // 本地字体 key 用 local: 前缀，系统字体用 family: 前缀；缓存未命中时回退默认字体
            typeface = when {
                isLocal -> app.readerFonts.typefaceCache[option.key] ?: Typeface.DEFAULT
                // 思源字体由 resolve 缓存到 typefaceCache
                option.key == "source_han" -> app.readerFonts.typefaceCache[option.key] ?: Typeface.DEFAULT
                // Creates the typeface from the family name after the "family:" prefix is removed.
                option.key.startsWith("family:") -> Typeface.create(option.key.removePrefix("family:"), Typeface.NORMAL)
                else -> Typeface.DEFAULT
            }
        }
        // 本地字体加载失败或思源字体不可用时显示提示
        val failed = isLocal && app.readerFonts.unavailableFonts.value.contains(option.key)
        // Compared with false, so a null value shows no hint.
        val sourceHanYields = option.key == "source_han" && app.readerFonts.sourceHanAvailable.value == false
        view.findViewById<TextView>(R.id.font_state).run {
            // When neither case holds the old text is left unchanged but the view is hidden.
            when {
                failed -> setText(R.string.reader_font_load_failed)
                sourceHanYields -> setText(R.string.reader_font_source_han_missing)
            }
            isVisible = failed || sourceHanYields
        }
        view.findViewById<ImageButton>(R.id.font_delete).run {
            isVisible = isLocal
            // The listener is set again on each bind, so it captures the option this row now
            // shows.
            setOnClickListener { confirmDelete(option) }
        }
    }

    /**
     * Asks for confirmation in a dialog titled with the font label, then deletes the font and
     * re-renders the lists.
     */
    private fun confirmDelete(option: ReaderFontOption) {
        val app = container(requireContext())
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(option.label)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    val currentKey = app.readerPrefs.settings.value.fontKey
                    // 删除的是当前选中字体时先回退到默认字体，避免引用已删除的 key
                    if (currentKey == option.key) app.readerPrefs.update { it.copy(fontKey = "source_han") }
                    // deleteFont returns the remaining options, which are rendered straight away.
                    renderOptions(app.readerFonts.deleteFont(option.key))
                    toast(requireContext(), R.string.reader_font_deleted)
                }
            }
            .show()
    }

    /**
     * Compares each row's tag with selectedKey; a null key checks no row, since every tag is a
     * string.
     */
    private fun updateSelection(selectedKey: String?) {
        val b = binding ?: return
        listOf(b.fontList, b.systemFontList).forEach { group ->
            for (index in 0 until group.childCount) {
                group.getChildAt(index).also { row ->
                    row.isSelected = row.tag == selectedKey
                    row.findViewById<RadioButton>(R.id.font_radio).isChecked = row.tag == selectedKey
                }
            }
        }
    }
}
