/*
 * Adjusts views after a layout pass, with the behaviour picked by classId. Id 0 sizes and offsets
 * a SearchView's suggestion dropdown to match its anchor, and id 1 moves a navigation item's badge
 * to its icon's drawing area. Any other id records a tooltip drawable's on-screen X position and
 * visible display frame. The target is cast to the type each id expects, so a mismatched pair
 * throws ClassCastException when the listener fires.
 */
package androidx.appcompat.widget

import android.graphics.Rect
import android.view.View
import android.view.View.OnLayoutChangeListener
import com.telviza.xiaoxiaoshuo8.R
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.tooltip.TooltipDrawable

class `SearchView$4`(val classId: Int, val target: Any) : OnLayoutChangeListener {

    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        when (classId) {
            0 -> {
                val adapter = target as SearchView
                val anchor = adapter.mDropDownAnchor
                // Sizing is skipped until the anchor is wider than one pixel.
                if (anchor.getWidth() > 1) {
                    val resources = adapter.getContext().getResources()
                    val paddingLeft = adapter.mSearchPlate.getPaddingLeft()
                    val rect = Rect()
                    val sInitComputeFitSystemWindowsMethod = ViewUtils.sInitComputeFitSystemWindowsMethod
                    val isRtl = adapter.getLayoutDirection() == 1
                    // Views iconified by default reserve room for the suggestion icon plus its
                    // text padding; otherwise no extra room is added.
                    val dimensionPixelSize = if (adapter.mIconifiedByDefault) resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_icon_width) + resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_text_padding_left) else 0
                    val autoCompleteTextView = adapter.mSearchSrcTextView
                    // The dropdown background's padding lands in rect, so the offset and width
                    // below can cancel those insets.
                    autoCompleteTextView.getDropDownBackground().getPadding(rect)
                    // Example: paddingLeft 16, rect.left 8, reserved width 40 gives an LTR offset
                    // of 16 - (8 + 40) = -32; in RTL the offset is -8.
                    autoCompleteTextView.setDropDownHorizontalOffset(if (isRtl) -rect.left else paddingLeft - (rect.left + dimensionPixelSize))
                    // Continuing the example with anchor width 300 and rect.right 8: 300 + 8 + 8 +
                    // 40 - 16 = 340.
                    autoCompleteTextView.setDropDownWidth(anchor.getWidth() + rect.left + rect.right + dimensionPixelSize - paddingLeft)
                }
            }
            1 -> {
                val adapter2 = target as NavigationBarItemView
                val icon = adapter2.icon
                // 0 is View.VISIBLE; a hidden icon leaves the badge untouched.
                if (icon.getVisibility() == 0) {
                    val badgeDrawable = adapter2.badgeDrawable
                    if (badgeDrawable != null) {
                        val rect = Rect()
                        icon.getDrawingRect(rect)
                        badgeDrawable.setBounds(rect)
                        badgeDrawable.updateBadgeCoordinates(icon, null)
                    }
                }
            }
            else -> {
                val adapter3 = target as TooltipDrawable
                val location = IntArray(2)
                v.getLocationOnScreen(location)
                adapter3.locationOnScreenX = location[0]
                // Fills the tooltip's own displayFrame rect in place.
                v.getWindowVisibleDisplayFrame(adapter3.displayFrame)
            }
        }
    }
}
