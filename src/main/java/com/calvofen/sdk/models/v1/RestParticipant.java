package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A participant as the REST answers list it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestParticipant {
    /**
     * Only the external id is read; other fields are ignored.
     */
    private String externalId;

    public String getExternalId() {
        return externalId;
    }
}
