/*
 * Stateless singleton marking a restore result. Every instance equals every other and hashes to
 * one constant, so checks with equals hold even if a second instance is created.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor;

public final class PostDraftStore$Handoff$Restore {
    public static final PostDraftStore$Handoff$Restore INSTANCE = new PostDraftStore$Handoff$Restore();

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PostDraftStore$Handoff$Restore)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return 2115345330;
    }

    public final String toString() {
        return "Restore";
    }
}
