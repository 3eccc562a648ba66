/*
 * Fixed set of states for an offline book: complete, running, cancelled, failed.
 */
package com.telviza.xiaoxiaoshuo8.ui.book;

public enum OfflineBookStatus {
    COMPLETE,
    RUNNING,
    CANCELLED,
    FAILED,
}
