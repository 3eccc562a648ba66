package com.telviza.xiaoxiaoshuo8.data;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;

/**
 * Keeps aids and onFailure for ForumRepository.deleteUnusedAttachments so the call can continue
 * after each suspension.
 */
public final class DeleteUnusedAttachmentsContinuation extends ContinuationImpl {
    public int label;
    public List<String> aids;
    public Function2<String, Throwable, Unit> onFailure;
    public Object result;
    public final ForumRepository repository;

    public DeleteUnusedAttachmentsContinuation(ForumRepository repository, ContinuationImpl completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flags the call as a resumption of the suspended state machine
        label |= Integer.MIN_VALUE;
        // The arguments are null because the resumed call reads aids and onFailure from this
        // object.
        return repository.deleteUnusedAttachments(null, null, this);
    }
}
