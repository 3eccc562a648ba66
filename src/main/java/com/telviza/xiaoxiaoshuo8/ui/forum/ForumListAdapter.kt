/*
 * Shows ForumListRow items in a RecyclerView and sends taps back to the caller through the
 * constructor lambdas. onCreateViewHolder inflates the row layout, checks that every required
 * child view exists and wraps them in an ItemForumListRowBinding inside a Holder. Holder.bind
 * reads the adapter's imageLoader, avatarShape and callbacks on each bind, so one adapter instance
 * shares them across all rows. DIFF matches rows by id and then compares all fields, so
 * ListAdapter rebinds only rows whose data changed.
 */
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
import androidx.viewbinding.ViewBindings
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.ItemForumListRowBinding
import com.telviza.xiaoxiaoshuo8.data.local.AvatarShape
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader
import com.telviza.xiaoxiaoshuo8.ui.img.applyAvatarShape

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
        // Each lookup runs only if the one before it succeeded, so the first view that is missing
        // leaves its id in missingId for the exception below.
        val avatar = ViewBindings.findChildViewById<ImageView>(view, R.id.avatar)
        if (avatar != null) {
            missingId = R.id.preview
            val preview = ViewBindings.findChildViewById<TextView>(view, R.id.preview)
            if (preview != null) {
                missingId = R.id.primary
                val primary = ViewBindings.findChildViewById<TextView>(view, R.id.primary)
                if (primary != null) {
                    missingId = R.id.remove_favorite
                    val removeFavorite = ViewBindings.findChildViewById<ImageButton>(view, R.id.remove_favorite)
                    if (removeFavorite != null) {
                        missingId = R.id.secondary
                        val secondary = ViewBindings.findChildViewById<TextView>(view, R.id.secondary)
                        if (secondary != null) {
                            missingId = R.id.type_icon
                            val typeIcon = ViewBindings.findChildViewById<ImageView>(view, R.id.type_icon)
                            if (typeIcon != null) {
                                missingId = R.id.unread_dot
                                val unreadDot = ViewBindings.findChildViewById<View>(view, R.id.unread_dot)
                                if (unreadDot != null) {
                                    // The cast throws ClassCastException if the layout's root is
                                    // not a LinearLayout.
                                    val views = ItemForumListRowBinding(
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
        // Reached only when a lookup returned null; getResourceName turns the numeric id into its
        // resource name for the message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    /**
     * The cast holds because onCreateViewHolder only ever returns a Holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as Holder).bind(getItem(position))
    }

    private class Holder(
        private val adapter: ForumListAdapter,
        private val views: ItemForumListRowBinding,
    ) : RecyclerView.ViewHolder(views.root) {

        /**
         * Every visibility is set both ways because holders are recycled; a view hidden for one
         * row would otherwise stay hidden for the next.
         */
        fun bind(row: ForumListRow) = with(views) {
            val primaryView = primary
            primaryView.text = row.primary
            val previewView = views.preview
            previewView.visible(row.preview.isNotBlank())
            previewView.text = row.preview
            val secondaryView = secondary
            secondaryView.visible(row.secondary.isNotBlank())
            secondaryView.text = row.secondary
            unreadDot.visible(row.unread)
            // A non-blank favoriteId marks the row as a favorite, and this one flag drives both
            // the remove button and the long-press action below.
            val favorite = row.favoriteId.isNotBlank()
            val removeFavorite = views.removeFavorite
            removeFavorite.visible(favorite)
            val avatarView = views.avatar
            val avatar = row.avatar
            avatarView.visible(avatar != null)
            if (avatar != null) {
                // avatarShape is called on each bind, so rows pick up the current shape when they
                // are rebound.
                avatarView.applyAvatarShape(adapter.avatarShape())
                // The fallback is avatarFallback, or primary when avatarFallback is blank; for
                // example, avatarFallback "" and primary "Tea" give "Tea".
                adapter.imageLoader.load(
                    avatarView,
                    avatar,
                    row.avatarFallback.ifBlank { row.primary },
                )
            }
            val typeIcon = views.typeIcon
            val icon = row.iconRes
            // The type icon shows only when there is no avatar, but it is still set and tinted
            // below whenever iconRes is non-null.
            typeIcon.visible(avatar == null && icon != null)
            val root = views.root
            if (icon != null) {
                typeIcon.setImageResource(icon)
                typeIcon.imageTintList =
                    ColorStateList.valueOf(
                        root.context.getColor(
                            if (icon == R.drawable.ic_reply) R.color.tertiary else R.color.primary,
                        ),
                    )
            }
            // Listeners are replaced on each bind so they capture this row and not a recycled one.
            root.setOnClickListener { adapter.onClick(row) }
            removeFavorite.setOnClickListener { adapter.onRemoveFavorite(row) }
            // Returning favorite consumes the long press only when it removed a favorite; for
            // other rows the event is not consumed.
            root.setOnLongClickListener {
                if (favorite) adapter.onRemoveFavorite(row)
                favorite
            }
        }
    }

    companion object {
        /**
         * A changed id counts as a different item; with the same id, data-class equality over all
         * fields decides whether to rebind.
         */
        val DIFF = object : DiffUtil.ItemCallback<ForumListRow>() {
            override fun areItemsTheSame(oldItem: ForumListRow, newItem: ForumListRow): Boolean =
                oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: ForumListRow, newItem: ForumListRow): Boolean =
                oldItem == newItem
        }
    }
}
