package com.fensavan.iphoneringtone.iringtonex;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so PendingIntents do not replace
 * each other.
 */
final class RequestCodeGenerator {
    /**
     * Codes start again at 1000 in each new process; the atomic increment keeps them distinct
     * across threads.
     */
    private static final AtomicInteger next = new AtomicInteger(1000);

    static int next() {
        return next.getAndIncrement();
    }
}
