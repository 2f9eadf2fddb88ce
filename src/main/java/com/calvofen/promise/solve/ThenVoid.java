package com.calvofen.promise.solve;

/**
 * Side effect on a value; the returned promise keeps the value.
 */
public interface ThenVoid<T> {
    /**
     * A throw rejects the chained promise instead of passing the value on.
     */
    void call(T result) throws Throwable;
}
