package com.calvofen.sdk.utils;

/**
 * Null-safe chain over a value that may be null: each step runs only on a present value, and a
 * step that gives null empties the chain.
 */
public class Opt<T> {
    private final T value;

    private Opt(T value) {
        this.value = value;
    }

    public static <T> Opt<T> of(T value) {
        return new Opt<>(value);
    }

    public <R> Opt<R> then(MapCallback<? super T, ? extends R> callback) {
        // The callback is never run on an absent value.
        if (null == value) return new Opt<>(null);
        return new Opt<>(callback.apply(value));
    }

    public T or(T fallback) {
        // The fallback is used only for null; any present value is returned as it is.
        return null == value ? fallback : value;
    }

    public T orNull() {
        return value;
    }
}
