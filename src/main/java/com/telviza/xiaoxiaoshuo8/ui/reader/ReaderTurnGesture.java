/*
 * State for one turn gesture: a fixed direction, with extreme and reversing starting at 0 and
 * false.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader;

public final class ReaderTurnGesture {
    public float extreme;
    public final boolean forward;
    public boolean reversing;

    public ReaderTurnGesture(boolean forward) {
        this.forward = forward;
    }
}
