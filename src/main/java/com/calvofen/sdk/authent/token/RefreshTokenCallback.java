package com.calvofen.sdk.authent.token;

/**
 * Given by the app with its access token; the SDK asks it for a new token when the token expires.
 */
public interface RefreshTokenCallback {
    /**
     * Called on an HTTP thread when the backend refuses the token; it may block while the app's
     * server makes a new one.
     *
     * @return the new access token, or null to leave the request refused
     */
    String refresh();
}
