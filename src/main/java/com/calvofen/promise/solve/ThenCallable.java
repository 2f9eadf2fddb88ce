package com.calvofen.promise.solve;

/**
 * Chains a value into a solver of the returned promise.
 */
public interface ThenCallable<T, R> {
    /**
     * If call neither resolves nor rejects the solver, the returned promise stays pending.
     */
    void call(T result, Solver<R> solver) throws Throwable;
}
