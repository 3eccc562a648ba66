/*
 * Identifies the post an editor works on: a reply to a thread, a new thread in a forum, or an edit
 * of one post. It is built from launch intent extras, and getKey reduces it to one string per
 * target.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor;

import android.content.Intent;

import kotlin.NoWhenBranchMatchedException;

public abstract sealed class EditorMode permits EditorMode.Edit, EditorMode.NewThread, EditorMode.Reply {
    public final String id;

    public EditorMode(String id) {
        this.id = id;
    }

    /**
     * The kind prefix keeps equal ids of different kinds apart. For example Reply("12") gives
     * "reply_12", NewThread("12") gives "thread_12" and Edit("12","34") gives "edit_12_34".
     */
    public final String getKey() {
        if (this instanceof EditorMode.Reply) {
            return "reply_" + this.id;
        } else if (this instanceof EditorMode.NewThread) {
            return "thread_" + this.id;
        } else if (this instanceof EditorMode.Edit) {
            EditorMode.Edit edit = (EditorMode.Edit) this;
            return "edit_" + this.id + "_" + edit.pid;
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }

    /** Reads the launcher's extras: "editor_mode" (reply, edit, thread), "tid", "pid" and "fid". */
    public static EditorMode fromIntent(Intent intent) {
        String kind = intent.getStringExtra("editor_mode");
        // String.valueOf turns a missing extra into the text "null", so ids are never null
        // references.
        if ("edit".equals(kind)) return new Edit(String.valueOf(intent.getStringExtra("tid")), String.valueOf(intent.getStringExtra("pid")));
        if ("thread".equals(kind)) return new NewThread(String.valueOf(intent.getStringExtra("fid")));
        // Any other or absent mode, "reply" included, falls through to a Reply keyed by tid.
        return new Reply(String.valueOf(intent.getStringExtra("tid")));
    }

    public static final class Edit extends EditorMode {
        public final String pid;

        public Edit(String id, String pid) {
            super(id);
            this.pid = pid;
        }
    }

    public static final class NewThread extends EditorMode {
        public NewThread(String id) {
            super(id);
        }
    }

    public static final class Reply extends EditorMode {
        public Reply(String id) {
            super(id);
        }
    }
}
