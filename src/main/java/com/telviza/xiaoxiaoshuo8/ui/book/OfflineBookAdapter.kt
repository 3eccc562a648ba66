/*
 * Shows one row per offline book with its title, a status line, and a failure reason when the
 * download failed. The status line combines download state, chapter counts and cached size. bind
 * takes the state from statusOf and maps it, and the raw error string, to string resources. It
 * wires row taps to onOpen and the delete button to onDelete. DIFF keys rows by bookUrl, so
 * progress updates rebind existing rows.
 */
package com.telviza.xiaoxiaoshuo8.ui.book

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.local.OfflineBook
import com.telviza.xiaoxiaoshuo8.databinding.ItemOfflineBookBinding
import com.telviza.xiaoxiaoshuo8.ui.base.statusOf
import com.telviza.xiaoxiaoshuo8.ui.base.visible

/** 离线书籍列表适配器：显示进度 / 状态 / 错误，可打开或删除。 */
class OfflineBookAdapter(
    private val onOpen: (OfflineBook) -> Unit,
    private val onDelete: (OfflineBook) -> Unit,
) : ListAdapter<OfflineBook, RecyclerView.ViewHolder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        Holder(ItemOfflineBookBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as Holder).bind(getItem(position))
    }

    private inner class Holder(private val b: ItemOfflineBookBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(item: OfflineBook) {
            val ctx = b.root.context
            b.bookTitle.text = item.title
            // 状态据 statusOf 判定；失败原因据 error 细分映射。
            val token = statusOf(item)
            // This when has no else, so these four statuses are all the status values; only the
            // failed text leaves out the downloaded/total counts.
            val baseStatus = when (token) {
                OfflineBookStatus.COMPLETE -> ctx.getString(R.string.offline_status_complete, item.downloaded, item.total)
                OfflineBookStatus.RUNNING -> ctx.getString(R.string.offline_status_running, item.downloaded, item.total)
                OfflineBookStatus.CANCELLED -> ctx.getString(R.string.offline_status_cancelled, item.downloaded, item.total)
                OfflineBookStatus.FAILED -> ctx.getString(R.string.offline_status_failed)
            }
            // 已缓存大小（bytes 短格式）。
            val bytes = item.bytes
            // Sizes under 1 MiB use integer KB: 1536 bytes shows 1 KB and 500 bytes shows 0 KB.
            // Larger sizes keep one decimal, so 2621440 bytes gives 2.5 MB. Locale.US keeps the
            // decimal separator a dot.
            val sizeText = when {
                bytes <= 0L -> "0 KB"
                bytes < 1024 * 1024 -> "${bytes / 1024} KB"
                else -> String.format(java.util.Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
            }
            // The status text and the size are joined through the offline_status_with_size format,
            // so every state shows the cached size.
            b.bookStatus.text = ctx.getString(R.string.offline_status_with_size, baseStatus, sizeText)
            // 失败书追加原因文案（未识别的 error 归为 Unknown）。
            if (token == OfflineBookStatus.FAILED) {
                b.bookError.visible(true)
                // Matching is exact and case-sensitive; null or any other string falls into
                // UNKNOWN.
                val kind = when (item.error) {
                    "Network" -> OfflineBookErrorKind.NETWORK
                    "Timeout" -> OfflineBookErrorKind.TIMEOUT
                    "Parse" -> OfflineBookErrorKind.PARSE
                    "download_interrupted" -> OfflineBookErrorKind.INTERRUPTED
                    "download_incomplete" -> OfflineBookErrorKind.INCOMPLETE
                    else -> OfflineBookErrorKind.UNKNOWN // 兜底「未知非法值」
                }
                // As with the status, this when has no else, so it lists every error kind with its
                // message.
                val res = when (kind) {
                    OfflineBookErrorKind.NETWORK -> R.string.offline_error_network
                    OfflineBookErrorKind.TIMEOUT -> R.string.offline_error_timeout
                    OfflineBookErrorKind.PARSE -> R.string.offline_error_parse
                    OfflineBookErrorKind.INTERRUPTED -> R.string.offline_error_interrupted
                    OfflineBookErrorKind.INCOMPLETE -> R.string.offline_error_incomplete
                    OfflineBookErrorKind.UNKNOWN -> R.string.offline_error_unknown
                }
                b.bookError.setText(res)
            } else {
                // Hidden explicitly because a recycled row may have shown an error for a failed
                // book.
                b.bookError.visible(false)
            }
            // Both listeners are reset on every bind so they capture the book now shown.
            b.root.setOnClickListener { onOpen(item) }
            b.btnDelete.setOnClickListener { onDelete(item) }
        }
    }

    companion object {
        /** bookUrl 一致即视为同一书；内容比较覆盖标题、进度、状态与错误。 */
        private val DIFF = object : DiffUtil.ItemCallback<OfflineBook>() {
            // A new progress or state under the same bookUrl counts as a content change to the
            // existing row, not as a new row.
            override fun areItemsTheSame(oldItem: OfflineBook, newItem: OfflineBook): Boolean {
                val a = oldItem
                val b = newItem
                return a.bookUrl == b.bookUrl
            }

            // Any change in title, progress, status flags, error or cached size rebinds the row.
            override fun areContentsTheSame(oldItem: OfflineBook, newItem: OfflineBook): Boolean {
                val a = oldItem
                val b = newItem
                return a.title == b.title && a.total == b.total && a.downloaded == b.downloaded &&
                    a.state == b.state &&
                    a.error == b.error && a.bytes == b.bytes
            }
        }
    }
}
