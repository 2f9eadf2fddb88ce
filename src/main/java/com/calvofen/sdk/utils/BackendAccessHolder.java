package com.calvofen.sdk.utils;

import com.calvofen.sdk.authent.token.RefreshTokenCallback;

/**
 * The credentials given to CalvofenSDK.initialize: an app id and password, or an access token with
 * the callback that refreshes it.
 */
public class BackendAccessHolder {
    public final String appId;
    public final String password;
    public final String tokenAccess;
    public final RefreshTokenCallback tokenRefresh;

    /**
     * Depending on how initialization was called, either the app id and password or the token and
     * its refresh callback may be null.
     */
    public BackendAccessHolder(String appId, String password, String tokenAccess, RefreshTokenCallback tokenRefresh) {
        this.appId = appId;
        this.password = password;
        this.tokenAccess = tokenAccess;
        this.tokenRefresh = tokenRefresh;
    }
}
