package com.calvofen.sdk.events.sdk;

/**
 * Tells whether a requested screen share started.
 */
public class StartScreenShareAnswerEvent {
    /**
     * False when the share did not start; no reason is given.
     */
    public final boolean isStarted;

    public StartScreenShareAnswerEvent(boolean isStarted) {
        this.isStarted = isStarted;
    }
}
