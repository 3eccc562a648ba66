package com.telviza.xiaoxiaoshuo8.ui.forum.editor;

/**
 * Reply mode. Its key is the id prefixed with "reply_".
 */
public final class EditorMode$Reply extends EditorMode {
    public EditorMode$Reply(String id) {
        super(id);
    }
}
