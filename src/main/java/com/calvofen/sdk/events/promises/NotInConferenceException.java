/*
 * Checked exception with a fixed message, carrying no cause or data.
 */
package com.calvofen.sdk.events.promises;

public class NotInConferenceException extends Exception {
    public NotInConferenceException() {
        super("Not in a conference");
    }
}
