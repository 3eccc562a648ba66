/*
 * Result of a page turn attempt: moved, busy, or at a boundary.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader;

public enum TurnOutcome {
    MOVED, BUSY, BOUNDARY
}
