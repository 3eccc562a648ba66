package com.telviza.xiaoxiaoshuo8.core;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Small suppliers used by the request throttle, selected by [classId]:
 * 0 gives the current elapsed realtime, 1 gives true, anything else gives Unit.
 */
public final class RequestThrottleFunction implements Function0 {
    public final int classId;

    public RequestThrottleFunction(int classId) {
        this.classId = classId;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                // The result is a boxed Long. elapsedRealtime counts from boot, including deep
                // sleep, and is unaffected by wall-clock changes.
                return Long.valueOf(SystemClock.elapsedRealtime());
            case 1:
                return true;
            default:
                // Any classId other than 0 or 1 gives Unit.
                return Unit.INSTANCE;
        }
    }
}
