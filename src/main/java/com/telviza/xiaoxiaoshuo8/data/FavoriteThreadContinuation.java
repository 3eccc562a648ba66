package com.telviza.xiaoxiaoshuo8.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds tid and the resume result for ForumRepository.favoriteThread across suspension.
 */
public final class FavoriteThreadContinuation extends ContinuationImpl {
    public int label;
    public String tid;
    public Object result;
    public final ForumRepository repository;

    public FavoriteThreadContinuation(ForumRepository repository, ContinuationImpl completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flags the call as a resumption of the suspended state machine
        label |= Integer.MIN_VALUE;
        // The null argument is passed because the resumed call reads tid from this object.
        return repository.favoriteThread(null, this);
    }
}
