/*
 * Shared constant set holding the two tag names "b" and "color".
 */
package com.telviza.xiaoxiaoshuo8.ui.forum;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class CommentDraft {

    public static final Set<String> TAGS = SetsKt.setOf("b", "color");
}
