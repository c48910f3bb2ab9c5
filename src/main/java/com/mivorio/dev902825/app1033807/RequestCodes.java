/*
 * Keeps one process-wide counter that every caller increments atomically, so concurrent callers
 * never get the same code; the first code handed out is 1001.
 */
package com.mivorio.dev902825.app1033807;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that PendingIntents made for different requests stay separate.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
