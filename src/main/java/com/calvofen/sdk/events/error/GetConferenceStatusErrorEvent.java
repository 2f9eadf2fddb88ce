/*
 * Immutable holder of an error message; PromiseGetConferenceStatusErrorEventException reuses that
 * message as its own.
 */
package com.calvofen.sdk.events.error;

public class GetConferenceStatusErrorEvent {
    public final String message;

    public GetConferenceStatusErrorEvent(String message) {
        this.message = message;
    }
}
