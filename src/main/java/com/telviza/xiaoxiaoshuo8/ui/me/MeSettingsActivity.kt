/*
 * Settings screen that wires each row to a flow in the app's preferences. Collectors keep row
 * labels in sync, and clicks write new values back through the setters. Enum settings open a
 * single-choice dialog through choose, and booleans use toggleRow. Each notification toggle also
 * asks the container to update its schedule after writing. MeViewModel supplies cache text, cache
 * entries, the clearing flag and toast events; the cache dialog binds to them only while it is
 * open. Log export runs through LogExportViewModel, and the document picker's uri goes back to its
 * saveTo.
 */
package com.telviza.xiaoxiaoshuo8.ui.me

import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.local.AvatarShape
import com.telviza.xiaoxiaoshuo8.data.local.NightMode
import com.telviza.xiaoxiaoshuo8.data.local.applyNightMode
import com.telviza.xiaoxiaoshuo8.data.local.labelRes
import com.telviza.xiaoxiaoshuo8.databinding.ActivityMeSettingsBinding
import com.telviza.xiaoxiaoshuo8.databinding.DialogCacheManagerBinding
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** 设置：夜间模式、头像形状、置顶帖、消息通知、书架更新提醒、缓存管理、导出诊断日志、关于。 */
class MeSettingsActivity : AppCompatActivity() {
    lateinit var binding: ActivityMeSettingsBinding
    val logExportViewModel: LogExportViewModel by viewModels()
    private val viewModel by viewModels<MeViewModel> { MeViewModel.Factory(container()) }
    /**
     * Registered in a property initializer, before the activity starts, as the result API
     * requires. A cancelled picker delivers a null uri, which is passed on with the cancelled
     * message.
     */
    val createLogDocument: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
            logExportViewModel.saveTo(uri, R.string.me_logs_export_cancelled)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMeSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        val prefs = container().appPrefs
        collect(prefs.nightMode) { binding.nightModeValue.setText(it.labelRes) }
        binding.nightModeRow.setOnClickListener {
            // The chosen mode is saved first and then applied right away, without waiting for the
            // label collector.
            choose(R.string.settings_night_mode, NightMode.values(), prefs.nightMode.value, { it.labelRes }) { mode ->
                prefs.setNightMode(mode)
                applyNightMode(mode)
            }
        }
        collect(prefs.avatarShape) { binding.avatarShapeValue.setText(it.labelRes) }
        binding.avatarShapeRow.setOnClickListener {
            choose(R.string.settings_avatar_shape, AvatarShape.values(), prefs.avatarShape.value, { it.labelRes }) { prefs.setAvatarShape(it) }
        }
        toggleRow(binding.stickyThreadsRow, binding.stickyThreadsValue, prefs.showStickyThreads) { prefs.setShowStickyThreads(it) }
        toggleRow(binding.messageNotifyRow, binding.messageNotifyValue, prefs.messageNotify) {
            prefs.setMessageNotify(it)
            // The schedule is updated after the preference is written, so it sees the new value.
            container().updateNotificationSchedule()
        }
        toggleRow(binding.bookUpdateNotifyRow, binding.bookUpdateNotifyValue, prefs.bookUpdateNotify) {
            prefs.setBookUpdateNotify(it)
            container().updateBookUpdateSchedule()
        }
        collect(viewModel.cacheText) { binding.cacheSize.text = it }
        collect(viewModel.events) { event -> if (event is MeEvent.Toast) toast(event.resId) }
        binding.cacheRow.setOnClickListener { showCacheManager() }
        // The cache state is read once per creation; later changes arrive through the collected
        // flows.
        lifecycleScope.launch { viewModel.readCacheState() }
        binding.logExportRow.setOnClickListener { logExportViewModel.start() }
        // The collection runs in lifecycleScope until the activity is destroyed, not only while it
        // is started.
        lifecycleScope.launch { logExportViewModel.state.collect(MeFlowCollector(4, this@MeSettingsActivity)) }
        binding.aboutRow.setOnClickListener { startActivity(Intent(this, AuthorActivity::class.java)) }
    }

    /** A single-choice dialog over [values], [current] checked; the picked one goes to [pick]. */
    private fun <T : Enum<T>> choose(@StringRes title: Int, values: Array<T>, current: T, label: (T) -> Int, pick: (T) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(values.map { getString(label(it)) }.toTypedArray(), current.ordinal) { dialog, which ->
                pick(values[which])
                // The dialog closes on the first pick; there is no confirm button.
                dialog.dismiss()
            }
            .show()
    }

    /** A row that shows [flow] as on or off; a click sets the opposite. */
    private fun toggleRow(row: View, value: TextView, flow: StateFlow<Boolean>, set: (Boolean) -> Unit) {
        collect(flow) { value.setText(if (it) R.string.settings_on else R.string.settings_off) }
        // The flow's value is read at click time, so the toggle flips whatever is stored now.
        row.setOnClickListener { set(!flow.value) }
    }

    /**
     * The when has no else branch, so adding an AvatarShape constant will not compile until it
     * gets a label here.
     */
    private val AvatarShape.labelRes: Int
        get() = when (this) {
            AvatarShape.Circle -> R.string.avatar_shape_circle
            AvatarShape.Square -> R.string.avatar_shape_square
        }

    private fun showCacheManager() {
        val dialog = DialogCacheManagerBinding.inflate(layoutInflater)
        // Each list is ordered name, detail, size, clear; the destructuring below and it[3] depend
        // on that order.
        val rows = mapOf(
            CacheKind.CHAPTERS to listOf(dialog.chaptersName, dialog.chaptersDetail, dialog.chaptersSize, dialog.chaptersClear),
            CacheKind.CATALOGS to listOf(dialog.catalogsName, dialog.catalogsDetail, dialog.catalogsSize, dialog.catalogsClear),
            CacheKind.IMAGES to listOf(dialog.imagesName, dialog.imagesDetail, dialog.imagesSize, dialog.imagesClear),
            CacheKind.WEB to listOf(dialog.webName, dialog.webDetail, dialog.webSize, dialog.webClear),
            CacheKind.EXPORTS to listOf(dialog.exportsName, dialog.exportsDetail, dialog.exportsSize, dialog.exportsClear),
        )
        // Stops with the dialog, so a later dialog is not written by an earlier one's collectors.
        val job = lifecycleScope.launch {
            launch {
                viewModel.cacheEntries.collect { entries ->
                    for (entry in entries) {
                        // getValue throws for a kind missing from this map, so entries may only
                        // carry the five kinds listed.
                        val (name, detail, size, clear) = rows.getValue(entry.kind)
                        (name as TextView).setText(entry.nameRes)
                        (detail as TextView).text = getString(entry.detailRes, entry.count)
                        (size as TextView).text = Formatter.formatShortFileSize(this@MeSettingsActivity, entry.bytes)
                        // Each emission replaces the click listener, so a button always clears its
                        // entry's current kind.
                        clear.setOnClickListener { viewModel.clearCache(entry.kind) }
                    }
                }
            }
            // While clearing is in progress, every clear button is disabled.
            viewModel.clearingCache.collect { busy -> rows.values.forEach { it[3].isEnabled = !busy } }
        }
        // Dismissing the dialog cancels both collectors through job.
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_cache)
            .setView(dialog.root)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { job.cancel() }
            .show()
    }
}
