package com.telviza.xiaoxiaoshuo8.ui.forum.editor;

/**
 * New-thread mode. Its key is the id prefixed with "thread_".
 */
public final class EditorMode$NewThread extends EditorMode {
    public EditorMode$NewThread(String id) {
        super(id);
    }
}
