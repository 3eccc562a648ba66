/*
 * Adapts a flow collector to one of two fixed receivers, chosen by kind: a plain callback, or a
 * reader font sheet that renders a list of options. Each emit forwards the value synchronously and
 * returns Unit without suspending. Two collectors with the same kind and an equal target count as
 * the same collector.
 */
package com.telviza.xiaoxiaoshuo8.ui.base;

import com.telviza.xiaoxiaoshuo8.ui.reader.ReaderFontSheet;
import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.flow.FlowCollector;

public final class ExtKtCollector implements FlowCollector<Object> {
    public final int kind;
    public final Object target;

    public ExtKtCollector(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // kotlinx.coroutines.flow.FlowCollector
    public Object emit(Object value, Continuation<? super Unit> continuation) {
        // Kind 0 passes the value to a Function1; any other kind casts the value to a List.
        switch (this.kind) {
            case 0:
                ((Function1) this.target).invoke(value);
                return Unit.INSTANCE;
            default:
                ((ReaderFontSheet) this.target).renderOptions((List) value);
                return Unit.INSTANCE;
        }
    }

    // Collectors are equal when they forward to the same target in the same way.
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ExtKtCollector)) {
            return false;
        }
        ExtKtCollector collector = (ExtKtCollector) other;
        return this.kind == collector.kind && this.target.equals(collector.target);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal collectors always hash
        // alike.
        return 31 * this.kind + this.target.hashCode();
    }
}
