/*
 * Supplies process-wide codes from one shared counter.
 */
package com.mivorio.dev665279.app975260;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one each call, so no two PendingIntents overwrite
 * each other.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(0);

    public static int next() {
        // Atomic, so concurrent callers get distinct codes. The first call returns 1.
        return lastCode.incrementAndGet();
    }
}
