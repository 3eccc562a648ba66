/*
 * Defines two notification scopes, each pairing a tag with a legacy category string.
 */
package com.telviza.xiaoxiaoshuo8.data.notification;

public enum NotificationScope {
    Messages("community_messages", "msg"),
    BookUpdates("book_updates", "reminder");

    public final String tag;
    public final String legacyCategory;

    NotificationScope(String tag, String legacyCategory) {
        this.tag = tag;
        this.legacyCategory = legacyCategory;
    }
}
