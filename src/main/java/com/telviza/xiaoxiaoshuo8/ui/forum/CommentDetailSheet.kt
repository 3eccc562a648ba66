/*
 * Shows one comment read-only in a bottom sheet, with every value taken from string arguments:
 * author, avatar, time, message, and the target's author, floor and avatar. onViewCreated fills
 * the views, loads both avatars in the user's chosen shape, and passes the message through render
 * and toSpannable into at most one PostBodyView block. onStart sets the sheet's size limits and
 * opens it fully expanded, and onDestroyView cancels the avatar loads before dropping the binding.
 * The avatar tap areas are switched off, so they cannot be clicked or focused and are hidden from
 * accessibility services.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.databinding.SheetCommentDetailsBinding
import com.telviza.xiaoxiaoshuo8.ui.base.container
import com.telviza.xiaoxiaoshuo8.ui.base.dp
import com.telviza.xiaoxiaoshuo8.ui.base.render
import com.telviza.xiaoxiaoshuo8.ui.base.toSpannable
import com.telviza.xiaoxiaoshuo8.ui.img.applyAvatarShape
import com.telviza.xiaoxiaoshuo8.ui.base.visible
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

internal class CommentDetailSheet : BottomSheetDialogFragment() {
    private var binding: SheetCommentDetailsBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val sheetBinding = SheetCommentDetailsBinding.inflate(inflater, container, false)
        binding = sheetBinding
        return sheetBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If no binding exists, nothing is filled in.
        val sheetBinding = binding ?: return
        val arguments = requireArguments()
        val container = requireContext().container()
        val shape = container.appPrefs.avatarShape.value
        val author = arguments.getString("author").orEmpty()
        val targetAuthor = arguments.getString("target_author").orEmpty()
        val targetFloor = arguments.getString("target_floor").orEmpty()
        sheetBinding.targetAuthor.text = if (targetFloor.isBlank()) {
            getString(R.string.forum_comment_target, targetAuthor)
        } else {
            getString(R.string.forum_comment_target_floor, targetAuthor, targetFloor)
        }
        sheetBinding.targetAvatar.applyAvatarShape(shape)
        container.imageLoader.load(sheetBinding.targetAvatar, arguments.getString("target_avatar").orEmpty(), targetAuthor)
        sheetBinding.avatar.applyAvatarShape(shape)
        container.imageLoader.load(sheetBinding.avatar, arguments.getString("avatar").orEmpty(), author)
        sheetBinding.author.text = author
        // The time text is always set, but the view is hidden when the value is blank.
        sheetBinding.time.text = arguments.getString("time").orEmpty().also { value ->
            sheetBinding.time.visible(value.isNotBlank())
        }
        val message = arguments.getString("message").orEmpty().render().toSpannable()
        // An empty message gives an empty block list. With hasImages false, no image area is
        // expected.
        PostBodyView(container.imageLoader).bindBlocks(
            sheetBinding.messageBlocks,
            if (message.isNotEmpty()) {
                listOf(PostBodyView.MessageBlock(PostBody.Block(message.toString(), false), message, emptyList()))
            } else {
                emptyList()
            },
            hasImages = false,
        )
        sheetBinding.close.setOnClickListener { dismiss() }
        listOf(sheetBinding.avatarAction, sheetBinding.targetAvatarAction).forEach { action ->
            action.setOnClickListener(null)
            action.isClickable = false
            action.isFocusable = false
            action.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        ViewCompat.setAccessibilityPaneTitle(sheetBinding.root, getString(R.string.forum_comment_details))
    }

    override fun onStart() {
        super.onStart()
        val sheetBinding = binding ?: return
        val sheet = dialog as? BottomSheetDialog ?: return
        (sheetBinding.root.parent as? View)?.setBackgroundColor(Color.TRANSPARENT)
        sheet.behavior.apply {
            // On a screen 2000 px high, the sheet is limited to 1700 px.
            maxHeight = (resources.displayMetrics.heightPixels * 0.85f).toInt()
            maxWidth = sheetBinding.root.dp(640)
            // With skipCollapsed, dragging the sheet down dismisses it instead of stopping at a
            // collapsed height.
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onDestroyView() {
        // The avatar loads are cleared while the views are still reachable through the binding,
        // which is dropped only afterwards.
        binding?.let { sheetBinding ->
            requireContext().container().imageLoader.let { loader ->
                loader.clear(sheetBinding.avatar)
                loader.clear(sheetBinding.targetAvatar)
            }
        }
        binding = null
        super.onDestroyView()
    }
}
