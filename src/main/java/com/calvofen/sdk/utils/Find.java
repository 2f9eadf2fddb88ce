package com.calvofen.sdk.utils;

/**
 * Looks a value up by its key; null when there is none.
 */
public interface Find<KEY, VALUE> {
    /**
     * Null is the only sign that a key has no value.
     */
    VALUE find(KEY key);
}
