package com.calvofen.sdk.authent;

import com.calvofen.sdk.authent.exceptions.AuthentExceptionListener;
import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.authent.token.TokenResponseProvider;

/**
 * Access tokens given by the app: the first with initialize, each new one by its refresh
 * callback.
 */
public class OAuthTokenResponseProvider extends TokenResponseProvider {
    private final RefreshTokenCallback refreshTokenCallback;

    public OAuthTokenResponseProvider(String accessToken, RefreshTokenCallback refreshTokenCallback,
                                      String versionName, AuthentExceptionListener listener) {
        // The app's first token goes to the parent; later ones come from the refresh callback.
        super(accessToken, versionName, listener);
        this.refreshTokenCallback = refreshTokenCallback;
    }

    @Override
    protected String newAccessToken() {
        // May block the HTTP thread; per RefreshTokenCallback, null leaves the request refused.
        return refreshTokenCallback.refresh();
    }
}
