/*
 * Namespace whose only member is the three-state Gesture enum.
 */
package com.telviza.xiaoxiaoshuo8.ui.img

object ViewerGestureMath {
    enum class Gesture {
        UNDECIDED,
        HORIZONTAL,
        VERTICAL,
    }
}
