/*
 * Event known as ConferenceMessageReceived that carries a conference id, the sender's id and the
 * message text.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ConferenceMessageReceived")
public class ConferenceMessageReceived extends Event {

    /**
     * Read from the JSON key conferenceId.
     */
    public String conferenceId;

    /**
     * The sender's participant id.
     */
    public String userId;

    /**
     * Stored exactly as received; nothing here parses it.
     */
    public String message;

    @Override
    public String getType() {
        return "ConferenceMessageReceived";
    }
}
