package com.telviza.xiaoxiaoshuo8.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Keeps tid and pid for ForumRepository.fetchEditablePost while it is suspended.
 */
public final class FetchEditablePostContinuation extends ContinuationImpl {
    public int label;
    public String tid;
    public String pid;
    public Object result;
    public final ForumRepository repository;

    public FetchEditablePostContinuation(ForumRepository repository, ContinuationImpl completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flags the call as a resumption of the suspended state machine
        label |= Integer.MIN_VALUE;
        // The arguments are null because the resumed call reads tid and pid from this object.
        return repository.fetchEditablePost(null, null, this);
    }
}
