/*
 * Fixed set of error kinds for an offline book, ending with UNKNOWN.
 */
package com.telviza.xiaoxiaoshuo8.ui.book;

public enum OfflineBookErrorKind {
    INTERRUPTED,
    INCOMPLETE,
    NETWORK,
    TIMEOUT,
    PARSE,
    UNKNOWN,
}
