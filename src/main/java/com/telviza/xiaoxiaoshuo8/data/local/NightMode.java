package com.telviza.xiaoxiaoshuo8.data.local;

/** App-wide light/dark/follow-system appearance mode (distinct from the reader's view theme). */
public enum NightMode {
    /**
     * System is declared first, so its ordinal is 0; reordering shifts all ordinals.
     */
    System,
    Light,
    Dark
}
