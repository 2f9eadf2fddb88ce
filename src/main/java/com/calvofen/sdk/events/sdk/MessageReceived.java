package com.calvofen.sdk.events.sdk;

/**
 * A message received in a conference; its text is JSON.
 */
public class MessageReceived {
    /**
     * Raw JSON text; parsing it is left to whoever receives it.
     */
    public final String message;

    public MessageReceived(String message) {
        this.message = message;
    }
}
