package clar.hindimusic.luna;

import java.util.concurrent.atomic.AtomicInteger;

/** Distinct request codes, so PendingIntents made for different requests do not replace each other. */
public final class RequestCodes {
    // Seeded from the clock so codes differ from those of PendingIntents left by an earlier process.
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private RequestCodes() {
    }

    public static int nextCode() {
        // Wraps from Integer.MAX_VALUE to negative values; codes stay distinct for 2^32 calls.
        return next.getAndIncrement();
    }
}
