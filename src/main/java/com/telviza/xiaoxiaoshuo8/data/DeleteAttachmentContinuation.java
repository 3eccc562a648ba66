package com.telviza.xiaoxiaoshuo8.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the suspended state of ForumRepository.deleteAttachment; aid, tid and pid live here
 * between resumptions.
 */
public final class DeleteAttachmentContinuation extends ContinuationImpl {
    public int label;
    public String aid;
    public String tid;
    public String pid;
    public Object result;
    public final ForumRepository repository;

    public DeleteAttachmentContinuation(ForumRepository repository, ContinuationImpl completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flags the call as a resumption of the suspended state machine
        label |= Integer.MIN_VALUE;
        // The arguments are null because the resumed call reads its saved state from this object.
        return repository.deleteAttachment(null, null, null, this);
    }
}
