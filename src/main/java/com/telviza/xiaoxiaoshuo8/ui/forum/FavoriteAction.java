/*
 * Three favourite operations: CHECK, ADD and REMOVE.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum;

public enum FavoriteAction {
    CHECK,
    ADD,
    REMOVE,
}
