package com.calvofen.sdk.authent.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The backend's answer to identify: the participant's id and its session token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserTokenResponse {
    /**
     * Filled by Jackson, which ignores unknown fields; both stay null when absent.
     */
    private String id;
    private String userToken;

    public String getId() {
        return id;
    }

    public String getUserToken() {
        return userToken;
    }
}
