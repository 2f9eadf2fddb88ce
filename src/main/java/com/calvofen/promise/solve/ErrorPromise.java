/*
 * Receives the error of a rejected promise; Promise.error calls it only then.
 */
package com.calvofen.promise.solve;

public interface ErrorPromise {
    void onError(Throwable error);
}
