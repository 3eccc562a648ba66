/*
 * Immutable value for one laid-out line of reader text. It holds the string, the drawing x and y,
 * paragraph-start and title flags, the paragraph index and a character offset, and equality covers
 * all seven fields.
 */
package com.telviza.xiaoxiaoshuo8.ui.reader;

public final class ReaderLine {
    public final int charOffset;
    public final boolean isParagraphStart;
    public final boolean isTitle;
    public final int paragraphIndex;
    public final String text;
    public final float x;
    public final float y;

    public ReaderLine(String text, float x, float y, boolean isParagraphStart, boolean isTitle, int paragraphIndex, int charOffset) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.isParagraphStart = isParagraphStart;
        this.isTitle = isTitle;
        this.paragraphIndex = paragraphIndex;
        this.charOffset = charOffset;
    }

    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ReaderLine) {
                ReaderLine line = (ReaderLine) o;
                // Float.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which
                // matches the floatToIntBits values used in hashCode, so equal lines always hash
                // alike.
                if (this.text.equals(line.text) && Float.compare(this.x, line.x) == 0 && Float.compare(this.y, line.y) == 0 && this.isParagraphStart == line.isParagraphStart && this.isTitle == line.isTitle && this.paragraphIndex == line.paragraphIndex && this.charOffset == line.charOffset) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Each field in declaration order is folded in with the usual multiplier 31, and overflow
        // wraps silently. Booleans add 1231 or 1237, as Boolean.hashCode does.
        return (((((((((((this.text.hashCode() * 31) + Float.floatToIntBits(this.x)) * 31) + Float.floatToIntBits(this.y)) * 31) + (this.isParagraphStart ? 1231 : 1237)) * 31) + (this.isTitle ? 1231 : 1237)) * 31) + this.paragraphIndex) * 31) + this.charOffset;
    }

    public final String toString() {
        return "ReaderLine(text=" + this.text + ", x=" + this.x + ", y=" + this.y + ", isParagraphStart=" + this.isParagraphStart + ", isTitle=" + this.isTitle + ", paragraphIndex=" + this.paragraphIndex + ", charOffset=" + this.charOffset + ")";
    }
}
