package com.calvofen.sdk.exceptions;

/**
 * The server refused a join because the conference holds as many participants as it can.
 */
public class ConferenceAtMaxCapacityError extends Exception {
    /**
     * A checked exception despite its name; the message is fixed.
     */
    public ConferenceAtMaxCapacityError() {
        super("The conference is at its maximum capacity");
    }
}
