package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.size.Dimension
import coil.util.DrawableUtils
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.data.OfflineDownloadManager
import com.telviza.xiaoxiaoshuo8.data.local.AvatarShape
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader

/**
 * Adapter for forum rows. avatarShape is a function, so each bind reads the current shape rather
 * than one fixed at construction.
 */
class ForumListAdapter(
    private val imageLoader: ImageLoader,
    private val avatarShape: () -> AvatarShape,
    private val onClick: (ForumListRow) -> Unit,
    private val onRemoveFavorite: (ForumListRow) -> Unit,
) : ListAdapter<ForumListRow, RecyclerView.ViewHolder>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_forum_list_row, parent, false)
        // Id of the child view that was looked up last, reported if it is missing
        var missingId = R.id.avatar
        val avatar = Dimension.findChildViewById(view, R.id.avatar) as ImageView?
        if (avatar != null) {
            missingId = R.id.preview
            val preview = Dimension.findChildViewById(view, R.id.preview) as TextView?
            if (preview != null) {
                missingId = R.id.primary
                val primary = Dimension.findChildViewById(view, R.id.primary) as TextView?
                if (primary != null) {
                    missingId = R.id.remove_favorite
                    val removeFavorite = Dimension.findChildViewById(view, R.id.remove_favorite) as ImageButton?
                    if (removeFavorite != null) {
                        missingId = R.id.secondary
                        val secondary = Dimension.findChildViewById(view, R.id.secondary) as TextView?
                        if (secondary != null) {
                            missingId = R.id.type_icon
                            val typeIcon = Dimension.findChildViewById(view, R.id.type_icon) as ImageView?
                            if (typeIcon != null) {
                                missingId = R.id.unread_dot
                                val unreadDot = Dimension.findChildViewById(view, R.id.unread_dot) as View?
                                if (unreadDot != null) {
                                    // The inflated root must be a LinearLayout, or this cast
                                    // throws ClassCastException.
                                    val views = OfflineDownloadManager(
                                        view as LinearLayout,
                                        avatar,
                                        preview,
                                        primary,
                                        removeFavorite,
                                        secondary,
                                        typeIcon,
                                        unreadDot,
                                    )
                                    return Holder(this, views)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when any lookup returns null. Lookups run in order, so the message names the
        // first missing id.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as Holder).bind(getItem(position))
    }

    private class Holder(
        private val adapter: ForumListAdapter,
        private val views: OfflineDownloadManager,
    ) : RecyclerView.ViewHolder(views.api as LinearLayout) {

        /**
         * Holders are recycled, so every view's text, visibility and listeners are set on each
         * bind, including hiding them again.
         */
        fun bind(row: ForumListRow) = with(views) {
            val primaryView = scope as TextView
            primaryView.text = row.primary
            val previewView = store as TextView
            // A whitespace-only preview counts as blank and is hidden.
            previewView.visible(row.preview.isNotBlank())
            previewView.text = row.preview
            val secondaryView = jobs as TextView
            secondaryView.visible(row.secondary.isNotBlank())
            secondaryView.text = row.secondary
            (recordsVersion as View).visible(row.unread)
            // Any non-blank favoriteId marks the row as a favorite. It controls both the remove
            // button and the long press.
            val favorite = row.favoriteId.isNotBlank()
            val removeFavorite = states as ImageButton
            removeFavorite.visible(favorite)
            val avatarView = cache as ImageView
            val avatar = row.avatar
            avatarView.visible(avatar != null)
            if (avatar != null) {
                DrawableUtils.applyAvatarShape(avatarView, adapter.avatarShape())
                adapter.imageLoader.load(
                    avatarView,
                    avatar,
                    row.avatarFallback.ifBlank { row.primary },
                )
            }
            val typeIcon = _recordsVersion as ImageView
            val icon = row.iconRes
            // The avatar takes precedence, so the type icon shows only when there is no avatar.
            typeIcon.visible(avatar == null && icon != null)
            val root = api as LinearLayout
            if (icon != null) {
                typeIcon.setImageResource(icon)
                typeIcon.imageTintList =
                    ColorStateList.valueOf(
                        root.context.getColor(
                            if (icon == R.drawable.ic_reply) R.color.tertiary else R.color.primary,
                        ),
                    )
            }
            root.setOnClickListener { adapter.onClick(row) }
            removeFavorite.setOnClickListener { adapter.onRemoveFavorite(row) }
            // Returning favorite consumes the long press only for favorites. Other rows let it
            // pass on.
            root.setOnLongClickListener {
                if (favorite) adapter.onRemoveFavorite(row)
                favorite
            }
        }
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<ForumListRow>() {
            // Identity is by id alone. Contents use data-class equality, so any changed field
            // rebinds the row.
            override fun areItemsTheSame(oldItem: ForumListRow, newItem: ForumListRow): Boolean =
                oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: ForumListRow, newItem: ForumListRow): Boolean =
                oldItem == newItem
        }
    }
}
