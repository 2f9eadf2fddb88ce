package com.zalsalin.voice.devicemanagement.common;

/**
 * Receives the events of an {@link Observable} or of an OS helper.
 */
public interface Observer<T> {

    /**
     * Runs on the executor given at registration, or on the notifying thread for an Observable.
     */
    void onEvent(T event);
}
