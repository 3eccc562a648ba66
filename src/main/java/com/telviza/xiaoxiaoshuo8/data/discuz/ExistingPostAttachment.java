/*
 * Immutable value for an attachment already on a post: its id, filename, image flag, URL and extra
 * string fields. It gets value-based equality, hashing and a readable toString, so two instances
 * built from the same data compare equal.
 */
package com.telviza.xiaoxiaoshuo8.data.discuz;

import java.util.LinkedHashMap;
import java.util.Objects;

/** An attachment already present on a post. */
public final class ExistingPostAttachment {
    public final String aid;
    public final String filename;
    public final boolean image;
    public final String url;
    /**
     * Extra key/value pairs kept in insertion order. Order affects iteration and toString but not
     * equality.
     */
    public final LinkedHashMap<String, String> fields;

    public ExistingPostAttachment(String aid, String filename, boolean image,
            String url, LinkedHashMap<String, String> fields) {
        this.aid = aid;
        this.filename = filename;
        this.image = image;
        this.url = url;
        this.fields = fields;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any other type, or null, falls through to false.
        if (obj instanceof ExistingPostAttachment) {
            ExistingPostAttachment otherAttachment = (ExistingPostAttachment) obj;
            // Compares all five fields with equals. The fields maps use Map equality, so {a=1,
            // b=2} equals {b=2, a=1} even though their insertion order differs.
            return this.aid.equals(otherAttachment.aid) && this.filename.equals(otherAttachment.filename) && this.image == otherAttachment.image && this.url.equals(otherAttachment.url) && this.fields.equals(otherAttachment.fields);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash mixes aid, filename, image, url and fields, the same fields equals uses.
        return Objects.hash(this.aid, this.filename, this.image, this.url, this.fields);
    }

    @Override
    public final String toString() {
        return "ExistingPostAttachment(aid=" + this.aid + ", filename=" + this.filename + ", image=" + this.image + ", url=" + this.url + ", fields=" + this.fields + ')';
    }
}
