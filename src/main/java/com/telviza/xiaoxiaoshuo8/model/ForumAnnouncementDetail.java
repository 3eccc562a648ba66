/*
 * Immutable holder for one announcement: its url, title, author, date, message HTML and image
 * list, all required to be non-null. Equality, hashing and toString cover every field, so two
 * details match only when all six agree, including the same images in the same order.
 */
package com.telviza.xiaoxiaoshuo8.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public final class ForumAnnouncementDetail {

    @NonNull public final String url;
    @NonNull public final String title;
    @NonNull public final String author;
    @NonNull public final String date;
    @NonNull public final String messageHtml;
    @NonNull public final ArrayList<String> images;

    public ForumAnnouncementDetail(
            @NonNull String url,
            @NonNull String title,
            @NonNull String author,
            @NonNull String date,
            @NonNull String messageHtml,
            @NonNull ArrayList<String> images) {
        this.url = url;
        this.title = title;
        this.author = author;
        this.date = date;
        this.messageHtml = messageHtml;
        // The list is stored as passed, not copied, so adding to or removing from it later changes
        // what equals and hashCode return for this object.
        this.images = images;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof ForumAnnouncementDetail
                && ((ForumAnnouncementDetail) o).url.equals(url)
                && ((ForumAnnouncementDetail) o).title.equals(title)
                && ((ForumAnnouncementDetail) o).author.equals(author)
                && ((ForumAnnouncementDetail) o).date.equals(date)
                && ((ForumAnnouncementDetail) o).messageHtml.equals(messageHtml)
                && ((ForumAnnouncementDetail) o).images.equals(images);
    }

    @Override
    public int hashCode() {
        // Folds the six field hashes in declaration order with the multiply-by-31 step; it uses
        // the same fields as equals, so equal objects hash alike.
        int result = url.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + author.hashCode();
        result = 31 * result + date.hashCode();
        result = 31 * result + messageHtml.hashCode();
        result = 31 * result + images.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ForumAnnouncementDetail("
                + "url=" + url
                + ", title=" + title
                + ", author=" + author
                + ", date=" + date
                + ", messageHtml=" + messageHtml
                + ", images=" + images
                + ")";
    }
}
