package com.telviza.xiaoxiaoshuo8.ui.forum.editor;

import java.util.ArrayList;

/**
 * Parse outcome that carries the parsed items. Equality and hash follow the list contents, so
 * results with equal items in the same order compare equal.
 */
public final class AttachmentManifest$ParseResult$Valid implements AttachmentManifest$ParseResult {
    public final ArrayList items;

    public AttachmentManifest$ParseResult$Valid(ArrayList items) {
        this.items = items;
    }

    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof AttachmentManifest$ParseResult$Valid) {
                AttachmentManifest$ParseResult$Valid valid = (AttachmentManifest$ParseResult$Valid) o;
                if (this.items.equals(valid.items)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.items.hashCode();
    }

    public final String toString() {
        return "Valid(items=" + this.items + ")";
    }
}
