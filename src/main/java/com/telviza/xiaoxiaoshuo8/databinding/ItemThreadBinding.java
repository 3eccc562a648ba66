package com.telviza.xiaoxiaoshuo8.databinding;

/**
 * Fields are untyped, mutable and start null because there is no constructor. Callers must assign
 * them and cast them before use.
 */
public final class ItemThreadBinding {
    public Object content;
    public Object divider;
    public Object meta;
    public Object recentReplies;
    public Object root;
    public Object sticky;
    public Object stickyIndicator;
    public Object subject;
    public Object summary;
}
