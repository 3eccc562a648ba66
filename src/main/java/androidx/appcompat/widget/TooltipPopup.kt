/*
 * Holds seven references typed Any, filled by one of four constructors; the class has no methods.
 * Three constructors only store the views they are given, while the Context constructor builds a
 * tooltip window setup: it inflates a layout, finds its message text view, and prepares window
 * layout params with a scratch Rect and two int arrays. Readers must cast each field back to the
 * type stored by whichever constructor ran.
 */
package androidx.appcompat.widget

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import coil.util.DrawableUtils
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.StateView
import com.telviza.xiaoxiaoshuo8.ui.base.formatFileSize
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.EditorAttachment
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.UploadItem
import com.telviza.xiaoxiaoshuo8.ui.forum.editor.UploadStatus
import com.telviza.xiaoxiaoshuo8.ui.img.ImageLoader
import com.telviza.xiaoxiaoshuo8.ui.img.ZoomableImageView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File

@Suppress("UNCHECKED_CAST")
class TooltipPopup {

    /**
     * JvmField exposes each property as a plain public Java field with no getter or setter.
     */
    @JvmField
    val mLayoutParams: Any
    @JvmField
    val mTmpDisplayFrame: Any
    /**
     * The only var and only nullable field, yet every constructor assigns it a non-null value.
     */
    @JvmField
    var mTmpAnchorPos: Any? = null
    @JvmField
    val mTmpAppPos: Any
    @JvmField
    val mContext: Any
    @JvmField
    val mContentView: Any
    @JvmField
    val mMessageView: Any

    /**
     * Copies each argument into the field of the same name; only mContext and mTmpDisplayFrame are
     * required to be Views.
     */
    constructor(
        mContext: View, mContentView: Any, mMessageView: Any,
        mLayoutParams: Any, mTmpDisplayFrame: View, mTmpAnchorPos: Any, mTmpAppPos: Any
    ) {
        this.mContext = mContext
        this.mContentView = mContentView
        this.mMessageView = mMessageView
        this.mLayoutParams = mLayoutParams
        this.mTmpDisplayFrame = mTmpDisplayFrame
        this.mTmpAnchorPos = mTmpAnchorPos
        this.mTmpAppPos = mTmpAppPos
    }

    /**
     * mLayoutParams here holds the second ImageButton and mTmpAnchorPos a ViewPager2, so casts on
     * them must match.
     */
    constructor(
        mContext: FrameLayout, mContentView: ImageButton, mLayoutParams: ImageButton,
        mMessageView: TextView, mTmpDisplayFrame: TextView, mTmpAnchorPos: ViewPager2,
        mTmpAppPos: LinearLayout
    ) {
        this.mContext = mContext
        this.mContentView = mContentView
        this.mLayoutParams = mLayoutParams
        this.mMessageView = mMessageView
        this.mTmpDisplayFrame = mTmpDisplayFrame
        this.mTmpAnchorPos = mTmpAnchorPos
        this.mTmpAppPos = mTmpAppPos
    }

    /**
     * Maps by position, not by name: the fab goes to mContext, the text view to mMessageView, the
     * recycler to mContentView and the toolbar to mTmpAppPos.
     */
    constructor(
        fab: FloatingActionButton, refresh: TextView, recycler: RecyclerView,
        coordinator: CoordinatorLayout, stateView: StateView, swipe: SwipeRefreshLayout,
        toolbar: MaterialToolbar
    ) {
        mContext = fab
        mMessageView = refresh
        mContentView = recycler
        mLayoutParams = coordinator
        mTmpDisplayFrame = stateView
        mTmpAnchorPos = swipe
        mTmpAppPos = toolbar
    }

    constructor(context: Context) {
        val params = WindowManager.LayoutParams()
        mLayoutParams = params
        mTmpDisplayFrame = Rect()
        // Both arrays have two slots, sized for an x and y pair.
        mTmpAnchorPos = IntArray(2)
        mTmpAppPos = IntArray(2)
        mContext = context
        // With a null parent, the layout root's own XML layout params are not applied.
        val content = LayoutInflater.from(context).inflate(R.layout.abc_tooltip, null)
        mContentView = content
        mMessageView = content.findViewById<TextView>(R.id.message)
        params.setTitle("TooltipPopup")
        params.packageName = context.packageName
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.format = PixelFormat.TRANSLUCENT
        params.windowAnimations = R.style.Animation_AppCompat_Tooltip
        // Together these flags keep the window from taking focus or receiving touches, so input
        // passes to windows beneath it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
    }
}
