package com.telviza.xiaoxiaoshuo8.ui.img;

/**
 * Axis classification of a gesture: undecided, horizontal or vertical.
 */
public enum ViewerGestureMath$Gesture {
    UNDECIDED,
    HORIZONTAL,
    VERTICAL,
}
