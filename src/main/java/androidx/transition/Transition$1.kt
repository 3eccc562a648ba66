/*
 * Bundles several unrelated callback implementations into one class, and the constructor's classId
 * only changes behaviour in the profile-installer callbacks, where 22 silences logging. The
 * companion builds straight-line paths and handles delete-surrounding-text for emoji input: it
 * widens a deletion around a collapsed cursor to whole code points and whole emoji spans, then
 * deletes in one batch edit. The instance methods apply window insets to relative padding, log
 * profile-installer results and diagnostics, and recompute card shadow padding from drawable
 * state. The network, menu and scroll callbacks give fixed answers.
 */
package androidx.transition

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Path
import android.text.Editable
import android.text.Selection
import android.util.Log
import android.view.View

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.cardview.widget.CardView
import androidx.cardview.widget.RoundRectDrawable
import androidx.cardview.widget.RoundRectDrawableWithShadow
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.emoji2.text.TypefaceEmojiSpan
import androidx.emoji2.viewsintegration.EmojiInputConnection
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.profileinstaller.ProfileInstaller

import coil.memory.RealStrongMemoryCache
import coil.network.NetworkObserver

import com.google.android.material.internal.ViewUtils
import com.google.android.material.shape.MarkerEdgeTreatment
import com.google.android.material.shape.ShapePath

import java.io.Serializable
import java.util.Collections

import kotlin.math.ceil

/**
 * Shared implementation of several callbacks; [classId] selects which behaviour an instance provides.
 */
class `Transition$1`(@JvmField val classId: Int) : MenuPresenter.Callback, NestedScrollView.OnScrollChangeListener, CreationExtras.Key<Any>, ProfileInstaller.DiagnosticsCallback, NetworkObserver, ViewUtils.OnApplyWindowInsetsListener {
    companion object {
        /**
         * Starts null and is never assigned within this class.
         */
        @JvmField
        var DEFAULT: `Transition$1`? = null

        /**
         * Each call returns a new Path holding one straight segment, for example from (0,0) to
         * (10,5).
         */
        @JvmStatic
        fun getPath(startX: Float, startY: Float, endX: Float, endY: Float): Path {
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(endX, endY)
            return path
        }

        /**
         * Returns true only when it deleted text itself. That needs an editable, non-negative
         * lengths, a collapsed cursor, and a range that touches at least one TypefaceEmojiSpan. In
         * every other case it returns false and leaves the editable untouched.
         */
        @JvmStatic
        fun handleDeleteSurroundingText(
            emojiInputConnection: EmojiInputConnection,
            editable: Editable?,
            beforeLength: Int,
            afterLength: Int,
            inCodePoints: Boolean
        ): Boolean {
            var deleteStart: Int
            var deleteEnd: Int
            if (editable == null || beforeLength < 0 || afterLength < 0) {
                return false
            }
            val selectionStart = Selection.getSelectionStart(editable)
            val selectionEnd = Selection.getSelectionEnd(editable)
            // Only a plain cursor qualifies, so a missing selection (-1) or a ranged selection is
            // rejected.
            if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
                return false
            }
            if (inCodePoints) {
                // Step back over whole code points; an unpaired surrogate gives -1
                val maxBefore = Math.max(beforeLength, 0)
                val length = editable.length
                deleteStart = -1
                // The cursor must lie within 0..length; otherwise deleteStart stays -1 and the
                // call later returns false.
                if (selectionStart >= 0 && length >= selectionStart && maxBefore >= 0) {
                    var remaining = maxBefore
                    var waitingForHighSurrogate = false
                    var index = selectionStart
                    // Walks left one char at a time, counting a non-surrogate char or a
                    // low-then-high surrogate pair as one code point. Example: cursor 6,
                    // beforeLength 1, a pair at 4 and 5. Index 5 is low, so the scan waits; index
                    // 4 is high, so remaining reaches 0 and deleteStart becomes 4.
                    while (true) {
                        if (remaining == 0) {
                            deleteStart = index
                            break
                        }
                        index--
                        if (index < 0) {
                            if (!waitingForHighSurrogate) {
                                deleteStart = 0
                            }
                            break
                        }
                        val charAt = editable[index]
                        if (waitingForHighSurrogate) {
                            if (!Character.isHighSurrogate(charAt)) {
                                // A low surrogate not preceded by a high one is unpaired, so the
                                // scan stops with -1.
                                break
                            }
                            remaining--
                            waitingForHighSurrogate = false
                        } else if (!Character.isSurrogate(charAt)) {
                            remaining--
                        } else if (Character.isHighSurrogate(charAt)) {
                            // A high surrogate met first from the right has no low half after it
                            // within the range, so the scan stops with -1.
                            break
                        } else {
                            waitingForHighSurrogate = true
                        }
                    }
                }
                // Step forward over whole code points; an unpaired surrogate gives -1
                val maxAfter = Math.max(afterLength, 0)
                val length2 = editable.length
                deleteEnd = -1
                if (selectionEnd >= 0 && length2 >= selectionEnd && maxAfter >= 0) {
                    var remaining = maxAfter
                    var waitingForLowSurrogate = false
                    var index = selectionEnd
                    // Mirrors the backward scan: a high surrogate advances the index and must be
                    // followed by a low one before the pair counts. Example: cursor 0, afterLength
                    // 2, text "a" then a pair. "a" makes 1, the high at 1 waits, the low at 2
                    // makes 2, and deleteEnd becomes 3.
                    while (true) {
                        if (remaining == 0) {
                            deleteEnd = index
                            break
                        }
                        // Reaching the end is accepted as the length unless a high surrogate is
                        // left without its low half.
                        if (index >= length2) {
                            if (!waitingForLowSurrogate) {
                                deleteEnd = length2
                            }
                            break
                        }
                        val charAt = editable[index]
                        if (waitingForLowSurrogate) {
                            if (!Character.isLowSurrogate(charAt)) {
                                break
                            }
                            remaining--
                            index++
                            waitingForLowSurrogate = false
                        } else if (!Character.isSurrogate(charAt)) {
                            remaining--
                            index++
                        } else if (Character.isLowSurrogate(charAt)) {
                            break
                        } else {
                            index++
                            waitingForLowSurrogate = true
                        }
                    }
                }
                // An unpaired surrogate on either side aborts the whole request without deleting.
                if (deleteStart == -1 || deleteEnd == -1) {
                    return false
                }
            } else {
                // In UTF-16 units the range is only clamped to the text. For example, cursor 3
                // with beforeLength 5 gives deleteStart 0.
                deleteStart = Math.max(selectionStart - beforeLength, 0)
                deleteEnd = Math.min(selectionEnd + afterLength, editable.length)
            }
            val typefaceEmojiSpanArr = editable.getSpans(
                deleteStart,
                deleteEnd,
                TypefaceEmojiSpan::class.java
            )
            // With no emoji span overlapping the range, this method declines to delete anything.
            if (typefaceEmojiSpanArr == null || typefaceEmojiSpanArr.size == 0) {
                return false
            }
            // Grows the range so each overlapping emoji span is removed whole, never cut partway.
            // For example, a range of 4..5 touching a span of 3..7 becomes 3..7.
            for (typefaceEmojiSpan in typefaceEmojiSpanArr) {
                val spanStart = editable.getSpanStart(typefaceEmojiSpan)
                val spanEnd = editable.getSpanEnd(typefaceEmojiSpan)
                deleteStart = Math.min(spanStart, deleteStart)
                deleteEnd = Math.max(spanEnd, deleteEnd)
            }
            // Clamps once more because span bounds widened the range.
            val max4 = Math.max(deleteStart, 0)
            val min = Math.min(deleteEnd, editable.length)
            // The deletion is wrapped in a batch edit on the input connection.
            emojiInputConnection.beginBatchEdit()
            editable.delete(max4, min)
            emojiInputConnection.endBatchEdit()
            return true
        }
    }

    fun forceIntersection(): Boolean {
        return (this as Any) is MarkerEdgeTreatment
    }

    /**
     * Adds a plain straight edge to (length, 0) and ignores center and interpolation, so no marker
     * shape is drawn.
     */
    fun getEdgePath(length: Float, center: Float, interpolation: Float, shapePath: ShapePath) {
        shapePath.lineTo(length, 0.0f)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getSigningSignatures(packageManager: PackageManager, packageName: String): Array<Signature>? {
        // Throws NameNotFoundException for a package that is not installed. The platform may
        // return a null signatures array, hence the nullable result.
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
    }

    /**
     * Reports online unconditionally, without checking connectivity.
     */
    override val isOnline: Boolean
        get() = true

    fun isPrecomputedText(text: CharSequence): Boolean {
        return false
    }

    /**
     * Adds system window insets to the padding record and applies it, mapping left and right onto
     * start and end by layout direction. For example, in RTL a left inset of 10 and a right inset
     * of 0 add 0 to start and 10 to end. The record is changed in place, so each call adds on top
     * of earlier values, and the insets are returned unconsumed.
     */
    override fun onApplyWindowInsets(
        view: View,
        windowInsetsCompat: WindowInsetsCompat,
        relativePadding: ViewUtils.RelativePadding): WindowInsetsCompat {
                relativePadding.bottom += windowInsetsCompat.getSystemWindowInsetBottom()
                val sViewPropertyAnimatorMap = ViewCompat.sViewPropertyAnimatorMap
                // A layout direction of 1 is View.LAYOUT_DIRECTION_RTL.
                val isLayoutRtl = view.getLayoutDirection() == 1
                val i: Int = windowInsetsCompat.getSystemWindowInsetLeft()
                val i2: Int = windowInsetsCompat.getSystemWindowInsetRight()
                val i3 = if (isLayoutRtl) {
                    i2
                } else {
                    i
                }
                val i4 = if (isLayoutRtl) {
                    i
                } else {
                    i2
                }
                relativePadding.start += i3
                relativePadding.end += i4
                view.setPaddingRelative(relativePadding.start, relativePadding.top, relativePadding.end, relativePadding.bottom)
                return windowInsetsCompat
    }

    override fun onCloseMenu(
        menu: MenuBuilder,
        allMenusAreClosing: Boolean) {
    }

    /**
     * With classId 22 this does nothing. Any other id logs the diagnostic's name at debug level,
     * or an empty message for an unlisted code.
     */
    override fun onDiagnosticReceived(code: Int, data: Any?) {
        when (this.classId) {
            22 -> {
            }

            else -> {
                val message = when (code) {
                    ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_EXISTS -> "DIAGNOSTIC_CURRENT_PROFILE_EXISTS"
                    ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST -> "DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST"
                    ProfileInstaller.DIAGNOSTIC_REF_PROFILE_EXISTS -> "DIAGNOSTIC_REF_PROFILE_EXISTS"
                    ProfileInstaller.DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST -> "DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST"
                    ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED -> "DIAGNOSTIC_PROFILE_IS_COMPRESSED"
                    else -> ""
                }
                Log.d("ProfileInstaller", message)
            }
        }
    }

    override fun onOpenSubMenu(menu: MenuBuilder): Boolean {
        return false
    }

    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
    }

    /**
     * Maps result codes to names; code 9 and unlisted codes log an empty message. With classId 22
     * nothing is logged.
     */
    override fun onResultReceived(code: Int, data: Any?) {
        when (this.classId) {
            22 -> {
            }

            else -> {
                var message: String
                when (code) {
                    1 -> message = "RESULT_INSTALL_SUCCESS"
                    2 -> message = "RESULT_ALREADY_INSTALLED"
                    3 -> message = "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> message = "RESULT_NOT_WRITABLE"
                    5 -> message = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> message = "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> message = "RESULT_IO_EXCEPTION"
                    8 -> message = "RESULT_PARSE_EXCEPTION"
                    10 -> message = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> message = "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> message = ""
                }
                // Codes 6, 7 and 8 are logged as errors with data cast to Throwable. For those
                // codes, data must be a Throwable or null, or the cast throws.
                if ((code != 6) && (code != 7) && (code != 8)) {
                    Log.d("ProfileInstaller", message)
                } else {
                    Log.e(
                        "ProfileInstaller",
                        message,
                        data as Throwable?
                    )
                }
            }
        }
    }

    /**
     * Treats the cache's weak slot as the card's RoundRectDrawable and its cache slot as the
     * CardView. It copies padding, compat-padding and corner-overlap settings into the drawable,
     * then sets the shadow padding. The shadow padding is zero when compat padding is off.
     * Otherwise it is the rounded-up horizontal and vertical padding computed from the drawable's
     * padding and radius, so 2.3 becomes 3.
     */
    fun setMaxElevation(padding: Float, compat: RealStrongMemoryCache) {
        val weakMemoryCache = compat.weakMemoryCache as RoundRectDrawable?
        val cache = compat.cache as CardView?
        val useCompatPadding = cache!!.getUseCompatPadding()
        val preventCornerOverlap = cache.getPreventCornerOverlap()
        // Rebuilds bounds and redraws only when one of the three values actually changed.
        if ((padding != weakMemoryCache!!.mPadding || weakMemoryCache.mInsetForPadding != useCompatPadding) || weakMemoryCache.mInsetForRadius != preventCornerOverlap) {
            weakMemoryCache.mPadding = padding
            weakMemoryCache.mInsetForPadding = useCompatPadding
            weakMemoryCache.mInsetForRadius = preventCornerOverlap
            weakMemoryCache.updateBounds(null)
            weakMemoryCache.invalidateSelf()
        }
        // Without compat padding the card reserves no shadow space.
        if (!cache.getUseCompatPadding()) {
            compat.setShadowPadding(0, 0, 0, 0)
            return
        }
        val weakMemoryCache2 = compat.weakMemoryCache as RoundRectDrawable?
        val mPadding = weakMemoryCache2!!.mPadding
        val mRadius = weakMemoryCache2.mRadius
        // The overlap flag is read again from the card, and ceil keeps fractional shadow sizes
        // from being cut off.
        val horizontalPadding = ceil(
            RoundRectDrawableWithShadow.calculateHorizontalPadding(
                mPadding,
                mRadius,
                cache.getPreventCornerOverlap()
            )
        ).toInt()
        val verticalPadding = ceil(
            RoundRectDrawableWithShadow.calculateVerticalPadding(
                mPadding,
                mRadius,
                cache.getPreventCornerOverlap()
            )
        ).toInt()
        compat.setShadowPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
    }

    private fun onDiagnosticReceivedInternal() {
    }

    private fun onResultReceivedInternal(code: Int, data: Serializable?) {
    }

    /**
     * Has nothing to release.
     */
    override fun shutdown() {
    }
}
