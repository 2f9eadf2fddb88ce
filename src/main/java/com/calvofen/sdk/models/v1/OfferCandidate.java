package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An ICE candidate that comes with an offer: the media section it is for (its mid and index) and
 * the candidate line.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferCandidate {
    public String sdpMid;
    /**
     * An int, so a missing index in the JSON reads as 0.
     */
    public int sdpMLineIndex;
    public String candidate;
}
