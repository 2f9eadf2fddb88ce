package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A session description as the server and the SDK exchange it: its type ("offer" for what the
 * server sends for a participant, "answer" for what is sent back) and its SDP.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferDescription {
    public String type;
    public String sdp;

    /**
     * Jackson needs this no-argument constructor to read a description from JSON.
     */
    public OfferDescription() {
    }

    public OfferDescription(String type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }
}
