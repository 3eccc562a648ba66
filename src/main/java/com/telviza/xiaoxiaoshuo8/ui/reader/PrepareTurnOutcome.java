/*
 * Result of preparing a page turn: ready, busy, at a boundary, or failed.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader;

public enum PrepareTurnOutcome {
    READY, BUSY, BOUNDARY, FAILED
}
