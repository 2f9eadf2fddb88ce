package com.calvofen.sdk.authent.exceptions;

/**
 * The backend identified the participant without giving its session token.
 */
public class IdentifyUserTokenException extends Exception {
    /**
     * The message says what was missing; no response is attached.
     */
    public IdentifyUserTokenException(String message) {
        super(message);
    }
}
