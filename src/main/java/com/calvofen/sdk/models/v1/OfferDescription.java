package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The session description of an offer the server sends for a participant. Its fields come with the code that applies the offer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferDescription {
}
