package com.telviza.xiaoxiaoshuo8.data.discuz;

import java.util.Set;

import kotlin.collections.SetsKt;

/** Interprets a Discuz reply/post response body (network-free). */
public abstract class PostResultParser {
    /** Discuz message keys that mark a new thread as accepted. */
    public static final Set NEWTHREAD_SUCCESS =
            SetsKt.setOf(new String[]{"post_newthread_succeed", "post_newthread_mod_succeed"});
}
