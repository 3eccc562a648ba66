/*
 * Pairs a parsed BookDetail with a flag recording HTML origin. Value equality and hashing cover
 * both fields.
 */
package com.telviza.xiaoxiaoshuo8.data.jieqi;

import com.telviza.xiaoxiaoshuo8.model.BookDetail;

/** A parsed book detail page and whether it was read from an HTML page. */
public final class DetailPage {
    public final BookDetail detail;
    public final boolean isHtml;

    public DetailPage(BookDetail detail, boolean isHtml) {
        this.detail = detail;
        this.isHtml = isHtml;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof DetailPage) {
            DetailPage otherPage = (DetailPage) obj;
            return this.detail.equals(otherPage.detail) && this.isHtml == otherPage.isHtml;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // 1231 and 1237 are what Boolean.hashCode returns for true and false, so this mixes the
        // same two fields that equals compares.
        return (this.detail.hashCode() * 31) + (this.isHtml ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "DetailPage(detail=" + this.detail + ", isHtml=" + this.isHtml + ')';
    }
}
