/*
 * Checked exception with a fixed message and no cause or data.
 */
package com.calvofen.sdk.events.promises;

public class InDolbyVoiceConferenceException extends Exception {
    public InDolbyVoiceConferenceException() {
        super("Not possible in a Dolby Voice conference");
    }
}
