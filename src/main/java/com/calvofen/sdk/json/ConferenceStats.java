/*
 * Event known as ConferenceStats that exposes only the conference id and drops every other
 * property it does not map.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("ConferenceStats")
public class ConferenceStats extends Event {

    public String conference_id;

    /**
     * Jackson's accessor naming gives this getter the same conference_id property as the field.
     */
    public String getConference_id() {
        return conference_id;
    }

    @Override
    public String getType() {
        return "ConferenceStats";
    }
}
