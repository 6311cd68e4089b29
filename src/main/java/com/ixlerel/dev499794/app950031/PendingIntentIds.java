/*
 * Hands out request codes from one static AtomicInteger, so calls from any thread get distinct
 * values.
 */
package com.ixlerel.dev499794.app950031;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, one new code per call, so that no two of the app's
 * PendingIntents replace each other.
 */
final class PendingIntentIds {

    private static final AtomicInteger lastId = new AtomicInteger();

    private PendingIntentIds() {
    }

    static int nextId() {
        // Starts at 1 and grows by one per call for the life of the process.
        return lastId.incrementAndGet();
    }
}
