package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.models.v1.OfferCandidate;
import com.calvofen.sdk.models.v1.OfferDescription;

import java.util.List;

/**
 * The server's answer to a media request: the offer to apply for the participant.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaResponse {
    /**
     * The participant whose media the offer is for.
     */
    public String participantId;
    public OfferDescription description;
    /**
     * Candidates to add along with the description; null when the key is missing.
     */
    public List<OfferCandidate> candidates;
}
