/*
 * Inflates the item_post_code layout into this frame, looks up the scroll view, code text and copy
 * button, and throws NullPointerException naming the resource if any of them is absent. Assigning
 * code updates the shown text. Tapping the button copies the current code to the clipboard as
 * labelled plain text, and shows a short toast only below Android 13.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.TextView
import android.widget.Toast
import com.telviza.xiaoxiaoshuo8.R
import com.google.android.material.button.MaterialButton

/**
 * 帖子里的代码块：可横向滚动的代码文本，附带复制按钮。
 */
internal class PostCodeView(context: Context) :
    FrameLayout(context) {
    private val codeScroll: HorizontalScrollView
    private val codeText: TextView
    private val copyCode: MaterialButton

    /**
     * Backing value for the copy button; the listener reads it at tap time, so the most recent
     * assignment is what gets copied.
     */
    var code: String = ""
        set(value) {
            field = value
            codeText.text = value
        }

    init {
        // Inflated with attachToRoot false and then added by hand, so view is the layout's own
        // root rather than this frame.
        val view = LayoutInflater.from(context).inflate(R.layout.item_post_code, this, false)
        addView(view)
        codeScroll = view.findViewById<HorizontalScrollView?>(R.id.code_scroll)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.code_scroll)
            )
        codeText = view.findViewById<TextView?>(R.id.code_text)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.code_text)
            )
        copyCode = view.findViewById<MaterialButton?>(R.id.copy_code)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.copy_code)
            )

        copyCode.setOnClickListener {
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            // If no clipboard service is returned, nothing is copied.
            clipboard?.setPrimaryClip(
                ClipData.newPlainText(context.getString(R.string.forum_code_label), code)
            )
            // Android 13 起系统自带复制反馈
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(
                    context,
                    R.string.forum_code_copied,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

}
