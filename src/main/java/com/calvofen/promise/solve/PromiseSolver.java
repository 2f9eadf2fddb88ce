package com.calvofen.promise.solve;

/**
 * Body of a promise; it runs once, when the promise is consumed. A throw rejects the promise.
 */
public interface PromiseSolver<T> {
    /**
     * Runs on the thread that first consumes the promise, not on the handler.
     */
    void onCall(Solver<T> solver) throws Throwable;
}
