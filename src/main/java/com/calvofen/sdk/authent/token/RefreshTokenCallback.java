package com.calvofen.sdk.authent.token;

/**
 * Given by the app with its access token; the SDK asks it for a new token when the token expires.
 * Its method comes with the token providers that call it.
 */
public interface RefreshTokenCallback {
}
