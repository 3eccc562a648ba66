/*
 * Follows IME inset animations for root, sharing the runningIme set and targetInsets reference
 * with QuickReplyImeInsetsListener. onPrepare records each animation that includes the IME, and
 * onProgress reapplies padding from the in-flight insets on every frame. Once the last recorded
 * animation finishes, onEnd reapplies the insets the listener stored last.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum

import android.view.View
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import com.telviza.xiaoxiaoshuo8.ui.base.applyInsets
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref

    /**
     * The initial values are root's padding captured at install time and passed unchanged to every
     * applyInsets call; CONTINUE_ON_SUBTREE also dispatches these animation events to root's
     * children.
     */
    internal class QuickReplyImeInsetsCallback(
        private val initialBottom: Int,
        private val initialLeft: Int,
        private val initialTop: Int,
        private val initialRight: Int,
        private val root: View,
        private val runningIme: LinkedHashSet<WindowInsetsAnimationCompat>,
        private val targetInsets: Ref.ObjectRef<WindowInsetsCompat?>,
    ) : WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
        override fun onPrepare(animation: WindowInsetsAnimationCompat) {
            if ((animation.typeMask and WindowInsetsCompat.Type.ime()) != 0) runningIme.add(animation)
        }

        override fun onProgress(
            insets: WindowInsetsCompat,
            runningAnimations: MutableList<WindowInsetsAnimationCompat>,
        ): WindowInsetsCompat {
            if (runningAnimations.any { (it.typeMask and WindowInsetsCompat.Type.ime()) != 0 }) {
                applyInsets(
                    initialBottom,
                    root,
                    initialLeft,
                    initialTop,
                    initialRight,
                    insets,
                    true,
                )
            }
            return insets
        }

        override fun onEnd(animation: WindowInsetsAnimationCompat) {
            // remove returns false for animations never recorded in onPrepare, so a non-IME
            // animation ending never triggers this pass; with two overlapping IME animations, only
            // the second end reapplies.
            if (runningIme.remove(animation) && runningIme.isEmpty()) {
                targetInsets.element?.let {
                    applyInsets(
                        initialBottom,
                        root,
                        initialLeft,
                        initialTop,
                        initialRight,
                        it,
                        true,
                    )
                }
            }
        }
    }
