package com.microblink.recognition;

/**
 * Thrown when the recognition engine does not accept a licence key.
 */
public class InvalidLicenceKeyException extends Exception {

    /**
     * Carries a message only, no cause.
     */
    public InvalidLicenceKeyException(String message) {
        super(message);
    }
}
