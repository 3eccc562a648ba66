/*
 * Installs edge-to-edge inset handling on root: the apply-insets listener and the animation
 * callback are registered on the same view and share one running-animation set and one insets
 * reference. The listener saves every delivered insets value so the callback can reapply it when
 * IME animations end.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.view.View
import android.view.Window
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import com.telviza.xiaoxiaoshuo8.ui.base.applyInsets
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref

    internal class QuickReplyImeInsetsListener(
        private val initialBottom: Int,
        private val initialLeft: Int,
        private val initialTop: Int,
        private val initialRight: Int,
        private val root: View,
        private val runningIme: LinkedHashSet<WindowInsetsAnimationCompat>,
        private val targetInsets: Ref.ObjectRef<WindowInsetsCompat?>,
    ) : OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            // Saved even while an animation runs, since the callback's onEnd applies this latest
            // value.
            targetInsets.element = insets
            val animate =
                runningIme.isEmpty()
            applyInsets(
                initialBottom,
                root,
                initialLeft,
                initialTop,
                initialRight,
                insets,
                animate,
            )
            // Returned unconsumed, so children of root still receive the insets.
            return insets
        }
    }

/** Pads [root] by the system bars and, between IME animations, by the keyboard (API 30+). */
internal fun installQuickReplyImeInsets(window: Window, root: View) {
    // Lets the window lay out behind the system bars, so inset values reach root instead of being
    // absorbed by the window.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val running = LinkedHashSet<WindowInsetsAnimationCompat>()
    val target = Ref.ObjectRef<WindowInsetsCompat?>()
    ViewCompat.setOnApplyWindowInsetsListener(
        root,
        QuickReplyImeInsetsListener(root.paddingBottom, root.paddingLeft, root.paddingTop, root.paddingRight, root, running, target),
    )
    ViewCompat.setWindowInsetsAnimationCallback(
        root,
        QuickReplyImeInsetsCallback(root.paddingBottom, root.paddingLeft, root.paddingTop, root.paddingRight, root, running, target),
    )
}
