package com.calvofen.sdk.authent.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The backend's answer to an access token request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenResponse {
    /**
     * Names match the JSON keys as sent, so keep the underscores.
     */
    public String access_token;
    public String token_type;
    public long expires_in;
}
