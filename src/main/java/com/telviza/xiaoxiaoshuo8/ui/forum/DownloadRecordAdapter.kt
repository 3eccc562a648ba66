/*
 * Shows saved attachment downloads as a RecyclerView list, with one card per DownloadRow.
 * onCreateViewHolder inflates the row layout and looks up each child view by id, failing if one is
 * missing. onBindViewHolder fills labels, colors and buttons from the row and wires clicks to the
 * four callbacks given at construction. Each row's selection mode flag decides whether taps toggle
 * selection or open the entry, and which controls are shown. DIFF lets ListAdapter match rows by
 * record key and rebind a row only when its record, availability or selection flags change.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ItemDownloadRecordBinding
import com.telviza.xiaoxiaoshuo8.ui.base.formatFileSize
import com.telviza.xiaoxiaoshuo8.ui.base.kind
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Callbacks: open runs on a card tap or the open button outside selection mode, select runs on a
 * long press outside it, toggle runs on a tap or long press inside it, and more receives the
 * tapped button as its second argument.
 */
class DownloadRecordAdapter(
    private val open: (DownloadEntry) -> Unit,
    private val more: (DownloadEntry, View) -> Unit,
    private val toggle: (DownloadEntry) -> Unit,
    private val select: (DownloadEntry) -> Unit,
) : ListAdapter<DownloadRow, DownloadRecordAdapter.Holder>(DIFF) {
    /**
     * Short date and time formatter, built once per adapter so every bind reuses it to format
     * savedAt.
     */
    private val dateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT,
    )

    /**
     * The binding's root is the MaterialCardView row.
     */
    class Holder(
        val adapter: DownloadRecordAdapter,
        val binding: ItemDownloadRecordBinding,
    ) : RecyclerView.ViewHolder(binding.root)

    /**
     * Before each lookup, missingId is set to the id about to be searched, so the first null
     * result leaves missingId naming exactly that view for the exception below.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_download_record,
            parent,
            false,
        )
        // Id of the first child view that could not be found, reported in the error below
        var missingId = R.id.record_check
        // The cast is to a nullable type, so an absent view yields null, while a view of another
        // class would throw ClassCastException instead.
        val recordCheck = ViewBindings.findChildViewById<View>(view, R.id.record_check) as MaterialCheckBox?
        if (recordCheck != null) {
            missingId = R.id.record_ext
            val recordExt = ViewBindings.findChildViewById<View>(view, R.id.record_ext) as TextView?
            if (recordExt != null) {
                missingId = R.id.record_meta
                val recordMeta = ViewBindings.findChildViewById<View>(view, R.id.record_meta) as TextView?
                if (recordMeta != null) {
                    missingId = R.id.record_more
                    val recordMore = ViewBindings.findChildViewById<View>(view, R.id.record_more) as AppCompatImageButton?
                    if (recordMore != null) {
                        missingId = R.id.record_name
                        val recordName = ViewBindings.findChildViewById<View>(view, R.id.record_name) as TextView?
                        if (recordName != null) {
                            missingId = R.id.record_open
                            val recordOpen = ViewBindings.findChildViewById<View>(view, R.id.record_open) as MaterialButton?
                            if (recordOpen != null) {
                                missingId = R.id.record_status
                                val recordStatus = ViewBindings.findChildViewById<View>(view, R.id.record_status) as TextView?
                                if (recordStatus != null) {
                                    // The layout's root view must be a MaterialCardView, or this
                                    // cast throws.
                                    val binding = ItemDownloadRecordBinding(
                                        view as MaterialCardView,
                                        recordCheck,
                                        recordExt,
                                        recordMeta,
                                        recordMore,
                                        recordName,
                                        recordOpen,
                                        recordStatus,
                                    )
                                    return Holder(this, binding)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the lookups above returned null. For example, if record_meta is
        // absent, missingId already holds record_meta and its resource name is reported.
        throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(missingId),
        )
    }

    /**
     * Every view property and listener is set on each bind, so a recycled holder keeps nothing
     * from the row it showed before.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = getItem(position)
        val entry = row.entry
        val record = entry.record
        with(holder) {
            val binding = binding
            val card = binding.root
            val extLabel = binding.recordExt
            val nameLabel = binding.recordName
            val metaLabel = binding.recordMeta
            val statusText = binding.recordStatus
            val checkBox = binding.recordCheck
            val moreButton = binding.recordMore
            val openButton = binding.recordOpen
            val context = card.context
            // Upper-cased text after the last dot, cut to five characters: "a.tar.gz" gives "GZ"
            // and "notes.markdown" gives "MARKD". A name with no dot gives "", which becomes
            // "FILE".
            val filenameExtension = record.filename.substringAfterLast('.', "")
                .uppercase(Locale.ROOT).take(5).ifBlank { "FILE" }
            extLabel.text = filenameExtension
            // Archive kinds use the secondary container colors, and every other kind uses the
            // primary ones.
            val extension = kind(record.filename) == DownloadKind.ARCHIVE
            extLabel.backgroundTintList = ContextCompat.getColorStateList(
                context,
                if (extension) {
                    R.color.secondary_container
                } else {
                    R.color.primary_container
                },
            )
            extLabel.setTextColor(
                ContextCompat.getColor(
                    context,
                    if (extension) {
                        R.color.on_secondary_container
                    } else {
                        R.color.on_primary_container
                    },
                ),
            )
            nameLabel.setText(record.filename)
            // The meta line is "size · saved time". A blank size string is replaced by the
            // unknown-size text.
            metaLabel.setText(
                listOf(
                    formatFileSize(record.size, false)
                        .ifBlank {
                            context.getString(R.string.downloads_unknown_size)
                        },
                    dateFormat.format(Date(record.savedAt)),
                ).joinToString(" \u00b7 "),
            )
            statusText.setText(statusLabel(entry))
            // Only UNAVAILABLE entries get the error color for their status. Other availability
            // values use the secondary text color.
            statusText.setTextColor(
                ContextCompat.getColor(
                    context,
                    if (entry.availability == DownloadAvailability.UNAVAILABLE) {
                        R.color.error
                    } else {
                        R.color.text_secondary
                    },
                ),
            )
            // Selection mode shows the checkbox and hides the more and open buttons.
            checkBox.isVisible = row.selectionMode
            checkBox.isChecked = row.selected
            moreButton.isVisible = !row.selectionMode
            openButton.isVisible = !row.selectionMode
            // The open button says Open only for AVAILABLE entries and Details for any other
            // availability. Its content description names the file only in the Open case.
            openButton.setText(
                if (entry.availability == DownloadAvailability.AVAILABLE) {
                    R.string.downloads_open
                } else {
                    R.string.downloads_details
                },
            )
            openButton.contentDescription =
                if (entry.availability == DownloadAvailability.AVAILABLE) {
                    context.getString(R.string.downloads_open_named, record.filename)
                } else {
                    context.getString(R.string.downloads_details)
                }
            moreButton.contentDescription = context.getString(
                R.string.downloads_more_named,
                record.filename,
            )
            // Selected rows get a doubled outline
            val stroke = context.resources.displayMetrics.density
                .toInt().coerceAtLeast(1) * if (row.selected) {
                2
            } else {
                1
            }
            // The base width is the density truncated to an int, at least 1. A density of 2.75
            // gives 2, which becomes 4 when the row is selected. A density of 0.75 truncates to 0,
            // which is raised to 1.
            card.strokeWidth = stroke
            card.strokeColor = ContextCompat.getColor(
                context,
                if (row.selected) R.color.primary else R.color.divider,
            )
            // The card is checkable only in selection mode, and its checked state mirrors the
            // row's selected flag.
            card.isCheckable = row.selectionMode
            card.isChecked = row.selected
            // The listeners capture this bind's row and entry, so replacing them on each bind
            // keeps a recycled card from acting on an old row.
            card.setOnClickListener {
                if (row.selectionMode) toggle(entry) else open(entry)
            }
            card.setOnLongClickListener {
                if (row.selectionMode) toggle(entry) else select(entry)
                // Returning true marks the long press as handled.
                true
            }
            openButton.setOnClickListener { open(entry) }
            moreButton.setOnClickListener { anchor -> more(entry, anchor) }
        }
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<DownloadRow>() {
            // Rows are the same item when their record keys match, so a record whose other fields
            // change is updated in place rather than removed and re-added.
            override fun areItemsTheSame(left: DownloadRow, right: DownloadRow): Boolean =
                left.entry.record.key == right.entry.record.key

            // Rows compare records with ==, along with availability and both selection flags.
            // Turning selection mode on or off therefore changes every row's contents and rebinds
            // them all.
            override fun areContentsTheSame(left: DownloadRow, right: DownloadRow): Boolean =
                left.entry.record == right.entry.record &&
                    left.entry.availability == right.entry.availability &&
                    left.selected == right.selected &&
                    left.selectionMode == right.selectionMode
        }
    }
}
