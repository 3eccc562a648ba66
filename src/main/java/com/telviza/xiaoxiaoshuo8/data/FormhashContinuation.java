package com.telviza.xiaoxiaoshuo8.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Stores only the label and result, since formhash takes no arguments.
 */
public final class FormhashContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final ForumRepository repository;

    public FormhashContinuation(ForumRepository repository, ContinuationImpl completion) {
        super(completion);
        this.repository = repository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flags the call as a resumption of the suspended state machine
        label |= Integer.MIN_VALUE;
        // Re-enters formhash with this object so it continues from the saved label.
        return repository.formhash(this);
    }
}
