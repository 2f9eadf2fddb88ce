package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An ICE candidate that comes with an offer. Its fields come with the code that applies the offer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferCandidate {
}
