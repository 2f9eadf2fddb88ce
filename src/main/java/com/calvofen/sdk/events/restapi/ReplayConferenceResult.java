package com.calvofen.sdk.events.restapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of the replay request: the conference that plays the recording.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplayConferenceResult {
    /**
     * Unknown keys in the answer are ignored, so new server fields do not fail parsing.
     */
    public String conferenceId;
    public String conferenceAlias;
    public boolean isProtected;
    public String ownerToken;
}
