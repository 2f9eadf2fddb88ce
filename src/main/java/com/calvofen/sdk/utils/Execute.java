package com.calvofen.sdk.utils;

/**
 * Supplies a value each time it is called.
 */
public interface Execute<T> {
    /**
     * This is called anew each time, so the value may differ between calls.
     */
    T call();
}
