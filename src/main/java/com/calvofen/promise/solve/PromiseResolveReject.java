package com.calvofen.promise.solve;

/**
 * Two-argument body of a promise: both arguments settle the same promise.
 */
public interface PromiseResolveReject<T> {
    /**
     * Either argument may resolve or reject; the first call to settle the promise wins.
     */
    void onCall(Solver<T> resolve, Solver<T> reject) throws Throwable;
}
