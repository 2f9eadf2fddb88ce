package com.calvofen.sdk.authent.token;

/**
 * Told when the backend refuses the access token as expired, before a new one is asked for.
 */
public interface TokenExpirationListener {
    /**
     * Only told of the expiry; it returns nothing and cannot supply a token.
     */
    void onTokenExpired();
}
