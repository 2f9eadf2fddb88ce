package com.calvofen.sdk.authent.exceptions;

/**
 * Told of the errors the token providers meet while getting an access token.
 */
public interface AuthentExceptionListener {
    /**
     * Only told of the error; it returns nothing and cannot change the outcome.
     */
    void onException(Throwable throwable);
}
