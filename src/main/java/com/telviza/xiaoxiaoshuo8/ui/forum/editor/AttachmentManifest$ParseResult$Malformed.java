package com.telviza.xiaoxiaoshuo8.ui.forum.editor;

/**
 * Stateless parse outcome. Equality is by type only, so every instance equals INSTANCE and all
 * share one fixed hash.
 */
public final class AttachmentManifest$ParseResult$Malformed implements AttachmentManifest$ParseResult {
    public static final AttachmentManifest$ParseResult$Malformed INSTANCE = new AttachmentManifest$ParseResult$Malformed();

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AttachmentManifest$ParseResult$Malformed)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return -1748629663;
    }

    public final String toString() {
        return "Malformed";
    }
}
