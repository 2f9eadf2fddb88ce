package com.calvofen.promise.solve;

import com.calvofen.promise.Promise;

/**
 * Chains a value into another promise, which the returned promise follows.
 */
public interface ThenPromise<T, R> {
    /**
     * Returning null resolves the chained promise with null; a throw rejects it.
     */
    Promise<? extends R> call(T result) throws Throwable;
}
