package com.calvofen.sdk.media.sensors;

/**
 * A lock on the device the SDK holds during a conference (a sensor, a wake lock).
 */
public interface ConferenceLock {
    /**
     * Told whether the conference sends video when the lock is taken.
     */
    void acquire(boolean withVideo);

    void release();

    boolean isProximity();
}
