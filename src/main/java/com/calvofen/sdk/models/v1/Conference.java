/*
 * Filled by Jackson, which drops unknown fields; conferenceType stays raw text, and
 * ConferenceType.fromId maps unknown names to SDK_CONF.
 */
package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A conference as an invitation describes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Conference {
    private String conferenceId;
    private String conferenceType;

    public String getConferenceId() {
        return conferenceId;
    }

    public String getConferenceType() {
        return conferenceType;
    }
}
