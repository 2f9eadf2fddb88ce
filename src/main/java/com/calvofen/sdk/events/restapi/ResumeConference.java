package com.calvofen.sdk.events.restapi;

import com.calvofen.sdk.json.MediaResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The server's answer to joining a conference: the conference's status (its participants among
 * them) and an offer for each participant whose media the joining participant gets.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResumeConference extends ConferenceStatusResult {
    /**
     * One MediaResponse for each participant whose media the joiner gets; null when the key is
     * absent.
     */
    public List<MediaResponse> offers;
}
