/*
 * Gets access tokens for an app key and secret. newAccessToken sends a client-credentials token
 * request through the inherited sub-identify service. executeIdentify signs the requests tagged
 * for that service with the key and secret as HTTP Basic credentials.
 */
package com.calvofen.sdk.authent;

import com.calvofen.sdk.authent.exceptions.AuthentExceptionListener;
import com.calvofen.sdk.authent.token.TokenResponse;
import com.calvofen.sdk.authent.token.TokenResponseProvider;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Access tokens of the app's key and secret: the sub-identify client asks the backend for one
 * (OAuth client credentials) with the key and secret as basic credentials.
 */
public class KeySecretThroughOAuthTokenResponseProvider extends TokenResponseProvider {
    /**
     * Only requests with this tag get Basic credentials; all other requests go to the superclass.
     */
    private static final String SUB_IDENTIFY = "builderSubIdentify";

    private final String appId;
    private final String secret;
    private final String serverUrl;

    public KeySecretThroughOAuthTokenResponseProvider(String appId, String secret, String versionName,
                                                      String serverUrl, AuthentExceptionListener listener) {
        // Passes null for the initial access token; this class gets its tokens through
        // newAccessToken.
        super(null, versionName, listener);
        this.appId = appId;
        this.secret = secret;
        this.serverUrl = serverUrl;
    }

    @Override
    public Response executeIdentify(Interceptor.Chain chain, String tag) throws IOException {
        if (!SUB_IDENTIFY.equals(tag)) return super.executeIdentify(chain, tag);
        // header replaces any Authorization value already on the request.
        return chain.proceed(chain.request().newBuilder()
                .header(AUTHORIZATION, Credentials.basic(appId, secret)).build());
    }

    @Override
    protected String newAccessToken() throws IOException {
        if (null == subIdentifyService) throw new IOException("No token service for " + serverUrl);
        retrofit2.Response<TokenResponse> response = subIdentifyService.token("client_credentials").execute();
        // A failed status or an empty body becomes an IOException that carries the status code and
        // message.
        if (!response.isSuccessful() || null == response.body()) {
            throw new IOException("No access token: " + response.code() + " " + response.message());
        }
        return response.body().access_token;
    }
}
