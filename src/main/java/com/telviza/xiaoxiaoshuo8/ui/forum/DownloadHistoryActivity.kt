/*
 * Shows the view model's download records, filtered by a file-name query, with a set of selected
 * record keys kept in the activity. Every change to the entries, the search text or the selection
 * goes through render(), which rebuilds the rows and the toolbar's remove item. Row taps and the
 * per-row popup call open, details and confirmRemove here. confirmRemove hands records to the view
 * model, whose events drive the undo snackbar and the toasts.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.local.AttachmentDownloadRecord
import com.telviza.xiaoxiaoshuo8.databinding.ActivityDownloadHistoryBinding
import com.telviza.xiaoxiaoshuo8.ui.base.collect
import com.telviza.xiaoxiaoshuo8.ui.base.formatFileSize
import com.telviza.xiaoxiaoshuo8.ui.base.toast
import java.io.File

/** 下载记录：按文件名搜索；点一行打开，长按多选删除，删除后可撤销。 */
class DownloadHistoryActivity : AppCompatActivity() {
    val viewModel: DownloadHistoryViewModel by viewModels()
    lateinit var binding: ActivityDownloadHistoryBinding
    /**
     * Keys of the selected records; a non-empty set puts every row into selection mode and shows
     * the remove item.
     */
    private val selected = mutableSetOf<String>()
    private val adapter = DownloadRecordAdapter(
        open = { open(it, false) },
        more = { entry, anchor ->
            PopupMenu(this, anchor).apply {
                // Item ids 1 to 4 are the ones DownloadEntryMenuListener switches on, so
                // renumbering one here needs the same change there.
                menu.add(0, 1, 0, R.string.downloads_open)
                menu.add(0, 2, 0, R.string.downloads_open_with)
                menu.add(0, 3, 0, R.string.downloads_details)
                menu.add(0, 4, 0, R.string.downloads_remove)
                setOnMenuItemClickListener(DownloadEntryMenuListener(this@DownloadHistoryActivity, entry))
            }.show()
        },
        toggle = { if (!selected.remove(it.record.key)) selected += it.record.key; render() },
        select = { selected += it.record.key; render() },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDownloadHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.menu.add(R.string.downloads_remove).setOnMenuItemClickListener {
            // Selection is matched against the full entry list, not the filtered rows, so a
            // selected record hidden by the search is still removed.
            val records = viewModel.entries.value.orEmpty().map { it.record }.filter { it.key in selected }
            confirmRemove(records, true)
            true
        }
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        binding.search.doAfterTextChanged { onSearchChanged() }
        collect(viewModel.entries) { render() }
        collect(viewModel.events) { message ->
            when (message) {
                is DownloadHistoryMessage.Removed ->
                    Snackbar.make(binding.root, getString(R.string.downloads_removed, message.count), Snackbar.LENGTH_LONG)
                        .setAction(R.string.history_undo) { viewModel.undo() }
                        .show()
                is DownloadHistoryMessage.Restored -> toast(getString(R.string.downloads_restored, message.count))
                DownloadHistoryMessage.Failed -> toast(R.string.downloads_failed)
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Files may have been deleted or moved while the screen was away.
        viewModel.refreshFiles()
    }

    fun render() {
        val entries = viewModel.entries.value ?: return
        val query = binding.search.text?.toString()?.trim().orEmpty()
        val shown = entries.filter { query.isEmpty() || it.record.filename.contains(query, ignoreCase = true) }
        // Drops keys whose records are gone, for example after a removal, so a stale key cannot
        // keep selection mode or the remove item on.
        selected.retainAll(entries.map { it.record.key }.toSet())
        adapter.submitList(shown.map { DownloadRow(it, selected.isNotEmpty(), it.record.key in selected) })
        binding.empty.isVisible = shown.isEmpty()
        // getItem(0) relies on the remove item added in onCreate being first in the toolbar menu.
        binding.toolbar.menu.getItem(0).isVisible = selected.isNotEmpty()
    }

    fun open(entry: DownloadEntry, chooser: Boolean) {
        val record = entry.record
        // Only UNAVAILABLE stops here; LEGACY records still try to open, since their presence was
        // never checked.
        if (entry.availability == DownloadAvailability.UNAVAILABLE) return toast(R.string.downloads_unavailable)
        try {
            // A stored content URI is used as is; otherwise FileProvider maps the path, and it
            // throws IllegalArgumentException for a path outside its roots, which is caught below
            // as unavailable.
            val uri = record.contentUri?.let(Uri::parse)
                ?: FileProvider.getUriForFile(this, "$packageName.fileprovider", File(record.path))
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, contentResolver.getType(uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Menu id 2 passes chooser = true, which wraps the intent in a chooser titled with the
            // file name.
            startActivity(if (chooser) Intent.createChooser(intent, record.filename) else intent)
        } catch (e: ActivityNotFoundException) {
            toast(R.string.downloads_no_app)
        } catch (e: IllegalArgumentException) {
            toast(R.string.downloads_unavailable)
        }
    }

    fun details(entry: DownloadEntry) {
        val record = entry.record
        val size = if (record.size > 0) formatFileSize(record.size, false) else getString(R.string.downloads_unknown_size)
        AlertDialog.Builder(this)
            .setTitle(record.filename)
            .setMessage("$size\n${record.path}\n${getString(statusLabel(entry))}")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun confirmRemove(records: List<AttachmentDownloadRecord>, fromSelection: Boolean) {
        if (records.isEmpty()) return
        // Confirming clears the selection only for toolbar removals, then hands the records to the
        // view model; cancelling changes nothing.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.downloads_remove_confirm, records.size))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.downloads_remove) { _, _ ->
                if (fromSelection) selected.clear()
                viewModel.remove(records)
            }
            .show()
    }
}
