/*
 * Result carrying the attachments that were replaced. Equality, hash and text form all delegate to
 * that list, so two results are equal exactly when their lists are equal element by element.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor;

import java.util.ArrayList;

public final class PostDraftStore$Handoff$Written {
    public final ArrayList replacedAttachments;

    /**
     * The list is kept as given, so later changes to it show up in equals and hashCode.
     */
    public PostDraftStore$Handoff$Written(ArrayList replacedAttachments) {
        this.replacedAttachments = replacedAttachments;
    }

    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof PostDraftStore$Handoff$Written) {
                PostDraftStore$Handoff$Written written = (PostDraftStore$Handoff$Written) o;
                if (this.replacedAttachments.equals(written.replacedAttachments)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.replacedAttachments.hashCode();
    }

    public final String toString() {
        return "Written(replacedAttachments=" + this.replacedAttachments + ")";
    }
}
