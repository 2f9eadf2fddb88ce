package com.calvofen.sdk.authent.token;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.endpoints.ICalvofenRService;
import com.calvofen.sdk.authent.exceptions.AuthentExceptionListener;
import com.calvofen.sdk.authent.models.UserInfoBody;
import com.calvofen.sdk.authent.models.UserTokenResponse;
import com.calvofen.sdk.utils.HttpHelper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Gives the HTTP clients their credentials: the access token, sent as a bearer and renewed when
 * the backend refuses it (401), and the participant's session (identify, logout). Subclasses say
 * how a new access token is had.
 */
public abstract class TokenResponseProvider {
    protected static final String AUTHORIZATION = "Authorization";

    private final String versionName;
    private final AuthentExceptionListener exceptionListener;
    /**
     * Listeners may be added while a renewal walks the list on another thread; copy-on-write keeps
     * that iteration valid.
     */
    private final List<TokenExpirationListener> expirationListeners = new CopyOnWriteArrayList<>();
    protected ICalvofenRService identifyService;
    protected ICalvofenRService subIdentifyService;
    private UserInfoBody userInfo;
    /**
     * Apart from the constructor, read and written only inside synchronized methods of this
     * object.
     */
    private String accessToken;
    private String userToken;

    protected TokenResponseProvider(String accessToken, String versionName, AuthentExceptionListener exceptionListener) {
        this.accessToken = accessToken;
        this.versionName = versionName;
        this.exceptionListener = exceptionListener;
    }

    /**
     * A new access token, had on the calling HTTP thread; null when none can be had.
     */
    protected abstract String newAccessToken() throws IOException;

    public void initService(ICalvofenRService identify, ICalvofenRService subIdentify) {
        identifyService = identify;
        subIdentifyService = subIdentify;
    }

    /**
     * Identify requests are sent like any other; the tag does not change that.
     */
    public Response executeIdentify(Interceptor.Chain chain, String tag) throws IOException {
        return execute(chain);
    }

    /**
     * Sends the request with the access token, unless it already carries credentials.
     */
    public Response execute(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // Credentials already on the request are kept, and no token is fetched.
        if (null == request.header(AUTHORIZATION)) {
            String token = accessToken();
            // With no token the request goes out without credentials; a 401 may then renew it.
            if (null != token) request = withToken(request, token);
        }
        // Set on every request, replacing any value from the caller: versionName "2.1.0" gives
        // "CalvofenSDK/2.1.0".
        return chain.proceed(request.newBuilder().header("User-Agent", "CalvofenSDK/" + versionName).build());
    }

    /**
     * With renew, a request refused with 401 is sent once more with a new access token.
     */
    public void configureOkHttpClientBuilder(OkHttpClient.Builder builder, boolean renew) {
        // Without renew, a 401 reaches the caller unchanged.
        if (!renew) return;
        builder.authenticator((route, response) -> {
            // A response that follows an earlier retry gives up, so each request is retried at
            // most once.
            if (null != response.priorResponse()) return null;
            // The network response holds the request as it went out, with the header the
            // interceptor added.
            Response sent = null != response.networkResponse() ? response.networkResponse() : response;
            String token = renewAccessToken(sent.request().header(AUTHORIZATION));
            // Null makes OkHttp hand back the 401 as the result.
            return null == token ? null : withToken(response.request(), token);
        });
    }

    public void setUserInfo(UserInfoBody userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Identifies the participant of the user info; resolves with the backend's answer.
     */
    public Promise<UserTokenResponse> retrieve() {
        // initService must have run first; identifyService is dereferenced here.
        return new Promise<>(solver -> HttpHelper.enqueue(identifyService.identify(userInfo), (response, body, error) -> {
            if (null != error) {
                solver.reject(error);
            } else {
                // A null body leaves no session token.
                userToken = null == body ? null : body.getUserToken();
                solver.resolve(body);
            }
        }));
    }

    public Promise<Boolean> logout() {
        return new Promise<>(solver -> HttpHelper.enqueue(identifyService.logout(), (response, body, error) -> {
            if (null != error) {
                solver.reject(error);
            } else {
                // Any answer without an error resolves true; its body is not read.
                solver.resolve(true);
            }
        }));
    }

    /**
     * The session token of the identified participant.
     */
    public String getToken() {
        return userToken;
    }

    /**
     * The access token sent as a bearer.
     */
    public synchronized String getJwtToken() {
        return accessToken;
    }

    /**
     * Drops the access token; the next request has a new one.
     */
    public synchronized void resetCalvofenHttp() {
        accessToken = null;
    }

    public void cleanUserSession(String participantId) {
        // The given id does not choose what is cleared; both fields are always dropped.
        userToken = null;
        userInfo = null;
    }

    /**
     * Empty: the socket is on the environment's URL.
     */
    public String getSocketUrl() {
        return "";
    }

    public void registerTokenExpirationListener(TokenExpirationListener listener) {
        expirationListeners.add(listener);
    }

    private synchronized String accessToken() {
        // The first caller fetches under the lock while the others wait. A failed fetch leaves
        // null, so the next request tries again.
        if (null == accessToken) accessToken = fetchAccessToken();
        return accessToken;
    }

    /**
     * A token other than the refused one was already had by another request: that one is used.
     */
    private synchronized String renewAccessToken(String refusedAuthorization) {
        // Example: refused "Bearer a" while the current token is "b" returns "b" without a fetch.
        // A request sent with no header also gets the current token.
        if (null != accessToken && !bearer(accessToken).equals(refusedAuthorization)) {
            return accessToken;
        }
        // Listeners run on the HTTP thread, while the lock is held, before the fetch.
        for (TokenExpirationListener listener : expirationListeners) listener.onTokenExpired();
        // Null on failure, so the authenticator gives up and the next request fetches again.
        accessToken = fetchAccessToken();
        return accessToken;
    }

    private String fetchAccessToken() {
        try {
            // Runtime exceptions also go to the listener and become null, so nothing is thrown
            // into OkHttp.
            return newAccessToken();
        } catch (Exception e) {
            exceptionListener.onException(e);
            return null;
        }
    }

    private static Request withToken(Request request, String token) {
        return request.newBuilder().header(AUTHORIZATION, bearer(token)).build();
    }

    private static String bearer(String token) {
        return "Bearer " + token;
    }
}
