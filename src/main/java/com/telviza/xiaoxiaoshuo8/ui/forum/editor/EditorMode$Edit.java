package com.telviza.xiaoxiaoshuo8.ui.forum.editor;

/**
 * Edit mode. Its key includes pid as well as id.
 */
public final class EditorMode$Edit extends EditorMode {
    public final String pid;

    public EditorMode$Edit(String id, String pid) {
        super(id);
        this.pid = pid;
    }
}
