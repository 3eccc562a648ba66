package com.telviza.xiaoxiaoshuo8.ui.forum.editor;

import kotlin.NoWhenBranchMatchedException;

public abstract class EditorMode {
    public final String id;

    public EditorMode(String id) {
        this.id = id;
    }

    /**
     * The prefix keeps modes that share an id from colliding. Edit also appends pid, and any other
     * subclass throws.
     */
    public final String getKey() {
        if (this instanceof EditorMode$Reply) {
            return "reply_" + this.id;
        } else if (this instanceof EditorMode$NewThread) {
            return "thread_" + this.id;
        } else if (this instanceof EditorMode$Edit) {
            EditorMode$Edit edit = (EditorMode$Edit) this;
            return "edit_" + this.id + "_" + edit.pid;
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }
}
