package com.calvofen.sdk.json;

import com.calvofen.sdk.models.v1.OfferCandidate;
import com.calvofen.sdk.models.v1.OfferDescription;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

/**
 * The server offers a participant's media anew, as it changed: the offer to answer, as a
 * MediaResponse carries it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("OfferCreated")
public class OfferCreated extends Event {
    /**
     * The same offer fields as MediaResponse, plus the conference the offer belongs to.
     */
    public String conferenceId;
    public String participantId;
    public OfferDescription description;
    /**
     * Null when the event carries no candidates key.
     */
    public List<OfferCandidate> candidates;

    @Override
    public String getType() {
        return "OfferCreated";
    }
}
