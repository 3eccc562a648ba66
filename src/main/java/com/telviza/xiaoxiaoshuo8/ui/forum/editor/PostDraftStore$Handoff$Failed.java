/*
 * Stateless singleton marking a failed result. Every instance equals every other and hashes to one
 * constant, so checks with equals hold even if a second instance is created.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor;

public final class PostDraftStore$Handoff$Failed {
    public static final PostDraftStore$Handoff$Failed INSTANCE = new PostDraftStore$Handoff$Failed();

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PostDraftStore$Handoff$Failed)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return -140765543;
    }

    public final String toString() {
        return "Failed";
    }
}
