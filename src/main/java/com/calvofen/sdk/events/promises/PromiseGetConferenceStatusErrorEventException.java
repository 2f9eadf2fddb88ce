/*
 * Checked exception that wraps a GetConferenceStatusErrorEvent and keeps both the event and the
 * underlying cause for callers.
 */
package com.calvofen.sdk.events.promises;

import com.calvofen.sdk.events.error.GetConferenceStatusErrorEvent;

public class PromiseGetConferenceStatusErrorEventException extends Exception {
    public final GetConferenceStatusErrorEvent event;

    public PromiseGetConferenceStatusErrorEventException(GetConferenceStatusErrorEvent event, Throwable cause) {
        // The event must not be null, because its message is read here.
        super(event.message, cause);
        this.event = event;
    }
}
