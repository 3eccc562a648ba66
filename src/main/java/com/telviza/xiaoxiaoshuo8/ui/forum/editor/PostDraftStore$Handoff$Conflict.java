/*
 * Stateless singleton marking a conflict result. Every instance equals every other and hashes to
 * one constant, so checks with equals hold even if a second instance is created.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor;

public final class PostDraftStore$Handoff$Conflict {
    public static final PostDraftStore$Handoff$Conflict INSTANCE = new PostDraftStore$Handoff$Conflict();

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PostDraftStore$Handoff$Conflict)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return 907773742;
    }

    public final String toString() {
        return "Conflict";
    }
}
