/*
 * An animator listener whose classId decides what to do on animation start and end, with its two
 * Any fields cast to whatever that id expects. Id 0 tracks a Transition's running animators, and
 * id 1 finishes a window-insets animation. Id 2 clears a list holder's flash effect, and id 3
 * closes a navigation drawer. Any other id removes a circular-reveal overlay on end; id 4 sets
 * that overlay on start.
 */
package androidx.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View

import androidx.collection.ArrayMap
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsAnimationCompat.Impl21
import androidx.drawerlayout.widget.DrawerLayout

import com.telviza.xiaoxiaoshuo8.ui.forum.PostAdapter
import com.google.android.material.circularreveal.CircularRevealWidget
import com.google.android.material.navigation.NavigationView

class `Transition$2`(@JvmField val runningAnimators: Any, @JvmField val classId: Int, @JvmField val ownerActivity: Any) : AnimatorListenerAdapter() {
    /**
     * Picks id 0, storing the map as runningAnimators and the transition as ownerActivity.
     */
    constructor(transition: Transition, map: ArrayMap<*, *>) : this(map, 0, transition)

    override fun onAnimationEnd(animator: Animator) {
        when (this.classId) {
            0 -> {
                (this.runningAnimators as ArrayMap<Any, Any>).remove(animator)
                (this.ownerActivity as Transition).mCurrentAnimators.remove(animator)
            }

            1 -> {
                val windowInsetsAnimationControlListenerCompat = this.runningAnimators as WindowInsetsAnimationCompat
                // The fraction is forced to 1 before end is dispatched to the view.
                windowInsetsAnimationControlListenerCompat.mImpl.setFraction(1.0f)
                Impl21.dispatchOnEnd(this.ownerActivity as View, windowInsetsAnimationControlListenerCompat)
            }
            2 ->  {
                val adapter = this.runningAnimators as PostAdapter.Holder
                // Clears the holder's animator and background only if they still belong to this
                // animation, so a newer flash is left alone.
                if (adapter.flashAnim == animator) {
                    adapter.flashAnim = null
                }
                if (adapter.b.rootView.background == this.ownerActivity as ColorDrawable) {
                    adapter.b.rootView.background = null
                }
            }

            3 -> {
                val navigationView = this.ownerActivity as NavigationView
                val drawerLayout = this.runningAnimators as DrawerLayout
                drawerLayout.closeDrawer(navigationView, false)
                drawerLayout.setScrimColor(-1728053248)
            }

            else -> (this.runningAnimators as CircularRevealWidget).setCircularRevealOverlayDrawable(null)
        }
    }

    override fun onAnimationStart(animator: Animator) {
        when (this.classId) {
            0 -> (this.ownerActivity as Transition).mCurrentAnimators.add(animator)
            4 -> (this.runningAnimators as CircularRevealWidget).setCircularRevealOverlayDrawable(this.ownerActivity as Drawable)
            else -> super.onAnimationStart(animator)
        }
    }
}
