/*
 * Groups the four colours used to draw a catalogue row: text, reading-badge background,
 * reading-badge text and ripple. Equals and hashCode work field by field, so a palette with
 * unchanged colours compares equal to the earlier one.
 */
package com.telviza.xiaoxiaoshuo8.ui.book;

import androidx.annotation.ColorInt;

public final class CatalogRowColors {

    public final @ColorInt int text;
    public final @ColorInt int readingBadgeBg;
    public final @ColorInt int readingBadgeText;
    public final @ColorInt int ripple;

    public CatalogRowColors(int text, int readingBadgeBg, int readingBadgeText, int ripple) {
        this.text = text;
        this.readingBadgeBg = readingBadgeBg;
        this.readingBadgeText = readingBadgeText;
        this.ripple = ripple;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof CatalogRowColors
                && ((CatalogRowColors) o).text == text
                && ((CatalogRowColors) o).readingBadgeBg == readingBadgeBg
                && ((CatalogRowColors) o).readingBadgeText == readingBadgeText
                && ((CatalogRowColors) o).ripple == ripple;
    }

    @Override
    public int hashCode() {
        int result = text;
        result = 31 * result + readingBadgeBg;
        result = 31 * result + readingBadgeText;
        result = 31 * result + ripple;
        return result;
    }

    @Override
    public String toString() {
        return "CatalogRowColors("
                + "text=" + text
                + ", readingBadgeBg=" + readingBadgeBg
                + ", readingBadgeText=" + readingBadgeText
                + ", ripple=" + ripple
                + ")";
    }
}
