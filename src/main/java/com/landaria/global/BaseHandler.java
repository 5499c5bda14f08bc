package com.landaria.global;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out handler message ids that are unique across the app.
 */
public class BaseHandler {
    /**
     * Starts at 1. getAndIncrement keeps ids distinct across threads until the counter wraps past
     * Integer.MAX_VALUE.
     */
    private static final AtomicInteger sNextMessageId = new AtomicInteger(1);

    /** A new id on every call. */
    public static int getMessageId() {
        return sNextMessageId.getAndIncrement();
    }
}
