package com.calvofen.promise.solve;

import com.calvofen.promise.Promise;

/**
 * Settles a promise once: the first resolve or reject wins, later calls are ignored.
 */
public interface Solver<T> {
    /**
     * Ignored once the promise is settled; a null value resolves with null.
     */
    void resolve(T value);

    /**
     * Follows the given promise: this one settles as it does (a null promise resolves null).
     */
    void resolve(Promise<T> promise);

    void reject(Throwable error);
}
