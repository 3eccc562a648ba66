/*
 * Immutable set of reader display values: background, text, bar and bar-text ints plus whether
 * status bar icons are light. Equality and hash cover all five.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader;

public final class ReaderPalette {
    public final int background;
    public final int bar;
    public final int barText;
    public final boolean lightStatusBarIcons;
    public final int text;

    /**
     * The flag comes first here, unlike the field and hash order, so positional callers must
     * follow this parameter order.
     */
    public ReaderPalette(boolean lightStatusBarIcons, int background, int text, int bar, int barText) {
        this.background = background;
        this.text = text;
        this.bar = bar;
        this.barText = barText;
        this.lightStatusBarIcons = lightStatusBarIcons;
    }

    public final int hashCode() {
        // Fields fold with the multiplier 31 in the order background, text, bar, barText, with the
        // flag last as 1231 or 1237.
        return (((((((this.background * 31) + this.text) * 31) + this.bar) * 31) + this.barText) * 31) + (this.lightStatusBarIcons ? 1231 : 1237);
    }

    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ReaderPalette) {
                ReaderPalette palette = (ReaderPalette) o;
                if (this.background == palette.background && this.text == palette.text && this.bar == palette.bar && this.barText == palette.barText && this.lightStatusBarIcons == palette.lightStatusBarIcons) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    public final String toString() {
        return "ReaderPalette(background=" + this.background + ", text=" + this.text + ", bar=" + this.bar + ", barText=" + this.barText + ", lightStatusBarIcons=" + this.lightStatusBarIcons + ")";
    }
}
