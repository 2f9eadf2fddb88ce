package com.calvofen.sdk.models.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The error body the server sends with a non-2xx status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerErrorMessage {
    /**
     * Named as the JSON field is named; stays 0 when the body lacks it.
     */
    public int error_code;

    public ServerErrorMessage() {
    }
}
