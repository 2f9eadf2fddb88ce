/*
 * Builds and rebuilds the SDK's HTTP stack from two inputs: the environment holder, which supplies
 * the server, telemetry and socket URLs, and the backend access holder, which supplies either app
 * credentials or an access token with a refresh callback. init stores the holder, picks a token
 * provider, builds OkHttp clients that share one cookie jar and send each request through that
 * provider, wraps them in Retrofit instances, and hands the identify services back to the
 * provider; each step depends on the one before it. The environment holder calls back into this
 * class, so a change of region re-runs init with the stored holder. identifyChain and logout then
 * run login and logout through the provider, and getServiceFallback hands out cached Retrofit
 * services built on the fallback client.
 */
package com.calvofen.sdk.services;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.KeySecretThroughOAuthTokenResponseProvider;
import com.calvofen.sdk.authent.OAuthTokenResponseProvider;
import com.calvofen.sdk.authent.endpoints.ICalvofenRService;
import com.calvofen.sdk.authent.exceptions.AuthentExceptionListener;
import com.calvofen.sdk.authent.exceptions.IdentifyUserTokenException;
import com.calvofen.sdk.authent.models.DeviceType;
import com.calvofen.sdk.authent.models.UserInfoBody;
import com.calvofen.sdk.authent.token.RefreshTokenCallback;
import com.calvofen.sdk.authent.token.TokenExpirationListener;
import com.calvofen.sdk.authent.token.TokenResponseProvider;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.log.factory.LogFactory;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.sdk.services.authenticate.CalvofenCookieJar;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.services.notification.INotificationTokenProvider;
import com.calvofen.sdk.services.notification.NotificationTokenHolderFactory;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;
import com.calvofen.sdk.utils.BackendAccessHolder;
import com.calvofen.sdk.utils.Callback;
import com.calvofen.sdk.utils.Execute;
import com.calvofen.sdk.utils.converter.JacksonConverterFactory;

import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;

import okhttp3.Cookie;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Retrofit;

/**
 * This class used `BackendAccessHolder` object and `AbstractCalvofenEnvironmentHolder` object in order
 * to fill the `TokenResponseProvider` object.
 */
public class CalvofenHttp implements AuthentExceptionListener {
    private static final String TAG = CalvofenHttp.class.getSimpleName();
    /**
     * Header name under which createClient sends the conference access token, on clients whose
     * token supplier returns a non-null value.
     */
    private static final String HEADER_CONFERENCE_ACCESS_TOKEN = "X-conf-access-token";



    // Main.
    private final AbstractCalvofenEnvironmentHolder environment_holder;
    /**
     * Chosen by initAuthenticators on each init; the interceptors read this field at request time,
     * so clients built earlier pick up a replaced provider.
     */
    private TokenResponseProvider tokenResponseProvider;
    private BackendAccessHolder holder; // Call init(backend_access_holder: BackendAccessHolder) function in order to fill the `BackendAccessHolder` object.
    /**
     * Client with no conference token header (its supplier returns null), used for the restapi and
     * telemetry Retrofit instances in retrofitsFallback.
     */
    private OkHttpClient clientFallback;
    private Clientretrofit retrofitsFallback;
    /**
     * Cache of fallback services keyed by interface class; cleared on each initRetrofit so that no
     * service outlives the client it was built on.
     */
    private final HashMap<Class, Object> servicesFallback = new HashMap<>();

    /**
     * The identify and sub-identify clients differ only in their interceptor log tag and the flag
     * passed to configureOkHttpClientBuilder (true for identify, false for sub-identify).
     */
    private OkHttpClient clientIdentify;
    private OkHttpClient clientSubIdentify;
    private Retrofit retrofitIdentify;
    private Retrofit retrofitSubIdentify;

    private boolean debug;

    /**
     * One jar per initClient run, shared by all three clients, so a cookie set during
     * identification is sent on fallback requests and read back in identifyChain.
     */
    private CalvofenCookieJar cookieJar;
    /**
     * Init to get the `AbstractCalvofenEnvironmentHolder` object & add required `Callback` to it.
     *
     * @param environment_holder CalvofenEnvironmentHolder object.
     */
    public CalvofenHttp(AbstractCalvofenEnvironmentHolder environment_holder) {
        this.debug = false;
        this.environment_holder = environment_holder;
        // The onRegion field is already set here, because field initializers run before the
        // constructor body even though the field is declared further down.
        this.environment_holder.register(onRegion);
    }

    /**
     * Callback's function called within a `environment_holder` `AbstractCalvofenEnvironmentHolder`
     * object.
     */
    private Callback<AbstractCalvofenEnvironmentHolder> onRegion = environment_holder -> onRegion(environment_holder);

    /**
     * When a `AbstractCalvofenEnvironmentHolder` is done.
     * Re-initializes using the current `BackendAccessHolder` if one was already given.
     */
    private void onRegion(AbstractCalvofenEnvironmentHolder environment_holder) {
        Log.d(TAG, "onRegion: check that no user are currently logged in!");
        // Before init has supplied a holder there is nothing to rebuild, so a region change only
        // takes effect on the first init call.
        if (null != this.holder) {
            init(this.holder);
        }
    }

    /**
     * Stores the `BackendAccessHolder` then sets up the authenticators, clients, retrofit
     * instances and services.
     */
    public void init(BackendAccessHolder backend_access_holder) {
        this.holder = backend_access_holder;

        // The order matters: clients need the provider for their interceptors, Retrofit needs the
        // clients, and initService needs the Retrofit instances. After init(null), isInitialized
        // is false, the URL getters return null and the later steps stop at their guards.
        initAuthenticators();
        this.initClient();
        this.initRetrofit();
        this.initService();
    }

    private void initAuthenticators() {
        if (null == this.holder) {
            return;
        }
        String appId = this.holder.appId;
        String secret = this.holder.password;
        final String accessToken = this.holder.tokenAccess;
        final RefreshTokenCallback refreshTokenCallback = this.holder.tokenRefresh;

        // Credentials win: when both appId and password are set the access token and refresh
        // callback are ignored; if either is null the token-based provider is used, even when the
        // token itself is null.
        if (null != appId && null != secret) {
            Log.d(TAG, "CalvofenHttp: initializing using appId/password");
            // Only this provider receives the server URL, which is presumably what it needs to
            // fetch tokens for the key and secret.
            this.tokenResponseProvider = new KeySecretThroughOAuthTokenResponseProvider(
                    appId,
                    secret,
                    environment_holder.getVersionName(),
                    environment_holder.getServerUrl(),
                    this);
        } else {
            Log.d(TAG, "CalvofenHttp: initializing using access/refresh");
            this.tokenResponseProvider = new OAuthTokenResponseProvider(
                    accessToken,
                    refreshTokenCallback,
                    environment_holder.getVersionName(),
                    this);
        }
    }


    private void initClient() {
        // This is null whenever isInitialized is false, and the method then leaves every client
        // field unchanged.
        String builtServerUrl = getBuiltServerUrl();

        if (null == builtServerUrl) {
            Log.d(TAG, "initClient: unexpected null url in initClient");
            return;
        }

        // The jar is replaced here, so cookies held by the jar of a previous init are not carried
        // over.
        this.cookieJar = new CalvofenCookieJar(builtServerUrl);

        //identify chain client
        OkHttpClient.Builder builderIdentify = new OkHttpClient.Builder()
                .cookieJar(this.cookieJar)
                .addNetworkInterceptor(chain -> {
                    Log.d(TAG, "intercept: builderIdentify");
                    // Identification requests go through executeIdentify rather than execute,
                    // which the fallback client uses; the string only names the calling chain.
                    return tokenResponseProvider.executeIdentify(chain, "builderIdentify");
                });

        OkHttpClient.Builder builderSubIdentify = new OkHttpClient.Builder()
                .cookieJar(this.cookieJar)
                .addNetworkInterceptor(chain -> {
                    Log.d(TAG, "intercept: builderSubIdentify");
                    return tokenResponseProvider.executeIdentify(chain, "builderSubIdentify");
                });

        tokenResponseProvider.configureOkHttpClientBuilder(builderIdentify, true);
        tokenResponseProvider.configureOkHttpClientBuilder(builderSubIdentify, false);


        if (this.debug) {
            HostnameVerifier allHosts = (hostname, session) -> true;

            builderIdentify.hostnameVerifier(allHosts);
            builderSubIdentify.hostnameVerifier(allHosts);
        }

        // createClient reuses the cookie jar created just above because cookieJar is no longer
        // null at this point.
        clientFallback = createClient(() -> null);
        clientIdentify = builderIdentify.build();
        clientSubIdentify = builderSubIdentify.build();
    }

    public OkHttpClient createClient(Execute<String> token) {
        String builtServerUrl = getBuiltServerUrl();

        // Covers calls made before initClient has run; the URL passed in may then be null.
        if (null == this.cookieJar) {
            this.cookieJar = new CalvofenCookieJar(builtServerUrl);
        }
        // A network interceptor, so it runs after the application interceptor below has added the
        // conference token header.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cookieJar(this.cookieJar)
                .addNetworkInterceptor(chain -> {
                    Log.d(TAG, "intercept: builder with accessTokenProvider");
                    return tokenResponseProvider.execute(chain);
                });

        /*
           Set the conference access token on requests when one is provided.
         */
        builder.addInterceptor(chain -> {
            Request original = chain.request();
            // The supplier is called once per request, so a token that changes between requests is
            // picked up without rebuilding the client.
            String conferenceAccessToken = token.call();

            if (null != conferenceAccessToken) {
                Request.Builder requestBuilder = original.newBuilder()
                        .header(HEADER_CONFERENCE_ACCESS_TOKEN, conferenceAccessToken);
                Request request = requestBuilder.build();

                return chain.proceed(request);
            } else {
                return chain.proceed(original);
            }
        });

        // Passes true, the same flag used for the identify client.
        tokenResponseProvider.configureOkHttpClientBuilder(builder, true);

        if (this.debug) {
            HostnameVerifier allHosts = (hostname, session) -> true;

            builder.hostnameVerifier(allHosts);
        }

        return builder.build();
    }

    public Clientretrofit createClientRetrofits(OkHttpClient client) {
        String builtServerUrl = getBuiltServerUrl();
        String urlTelemetry = getBuiltTelemetryServerUrl();

        // Null is returned when either URL is missing, which initRetrofit checks before caching
        // the telemetry service.
        if (null == builtServerUrl) {
            Log.d(TAG, "initRetrofit: unexpected null url");
            return null;
        }

        if (null == urlTelemetry) {
            Log.d(TAG, "initRetrofit: unexpected null urlTelemetry");
            return null;
        }

        // Both Retrofit instances share the given client and a Jackson mapper that skips unknown
        // JSON properties, so extra fields in responses do not fail parsing.
        Clientretrofit retrofits = new Clientretrofit();
        retrofits.restapi = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory
                        .create(new ObjectMapper()
                                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                .baseUrl(builtServerUrl)
                .client(client)
                .build();

        retrofits.telemetry = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory
                        .create(new ObjectMapper()
                                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                .baseUrl(getBuiltTelemetryServerUrl())
                .client(client)
                .build();

        return retrofits;
    }

    /**
     * Holds the two Retrofit instances built on one client: restapi on the server URL and
     * telemetry on the telemetry URL.
     */
    public class Clientretrofit {
        public Retrofit restapi;
        public Retrofit telemetry;
    }

    private void initRetrofit() {
        String builtServerUrl = getBuiltServerUrl();
        String urlTelemetry = getBuiltTelemetryServerUrl();

        if (null == builtServerUrl) {
            Log.d(TAG, "initRetrofit: unexpected null url");
            return;
        }

        if (null == urlTelemetry) {
            Log.d(TAG, "initRetrofit: unexpected null urlTelemetry");
            return;
        }

        // A null client means initClient stopped early, so the Retrofit fields keep whatever an
        // earlier init left in them.
        if (null == clientFallback || null == clientIdentify || null == clientSubIdentify) {
            Log.d(TAG, "initRetrofit: unexpected null client");
            return;
        }

        if (null == getBuiltServerUrl()) {
            Log.d(TAG, "initRetrofit: unexpected null built server url");
        }

        retrofitsFallback = createClientRetrofits(clientFallback);
        // Services of an earlier init are on its server and client: dropped. The telemetry service
        // is cached ahead of time, so getServiceFallback returns it from the cache instead of
        // creating it from restapi.
        servicesFallback.clear();
        // Without this entry getServiceFallback would create IRestApiTelemetry from restapi,
        // aiming telemetry calls at the main server.
        if (null != retrofitsFallback) {
            servicesFallback.put(IRestApiTelemetry.class,
                    retrofitsFallback.telemetry.create(IRestApiTelemetry.class));
        }

        // The identify and sub-identify Retrofit instances both use the main server URL and differ
        // only in their client.
        retrofitIdentify = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory
                        .create(new ObjectMapper()
                                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                .baseUrl(builtServerUrl)
                .client(clientIdentify)
                .build();

        retrofitSubIdentify = new Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory
                        .create(new ObjectMapper()
                                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                .baseUrl(getBuiltServerUrl())
                .client(clientSubIdentify)
                .build();

    }

    private void initService() {
        // If initRetrofit returned early, instances from an earlier init may still be set and are
        // passed to the provider again.
        if (null == retrofitIdentify || null == retrofitSubIdentify) {
            Log.d(TAG, "initService: unexpected null retrofit items");
            return;
        }

        // The provider receives one service per identify chain and uses them for its own token
        // requests.
        tokenResponseProvider.initService(
                retrofitIdentify.create(ICalvofenRService.class),
                retrofitSubIdentify.create(ICalvofenRService.class)
        );
    }


    /**
     * Identifies the participant: sends the participant information to the token provider,
     * stores the returned id and login cookie, then connects the socket.
     *
     * @param participantInfo the participant to identify
     * @return resolves to true once logged in
     */
    public Promise<Boolean> identifyChain(final ParticipantInfo participantInfo) {
        // Rejects at once rather than in the promise body, since tokenResponseProvider and the
        // cookie jar may not exist yet.
        if (!isInitialized()) {
            return Promise.reject(new IllegalStateException("Please initialize the SDK first using CalvofenSDK.initialize"));
        }

        return new Promise<>((solver) -> {
            LogFactory.instance.connect();

            final UserInfoBody userObject = new UserInfoBody(participantInfo.getName(), participantInfo.getExternalId(), participantInfo.getAvatarUrl());
            // The provider gets the user info before retrieve is called below, which is the call
            // that uses it.
            tokenResponseProvider.setUserInfo(userObject);

            CalvofenPreferences.setExternalUserInfo(participantInfo);

            userObject.deviceIdentifier = CalvofenPreferences.deviceIdentifier();
            userObject.deviceType = DeviceType.ANDROID;

            INotificationTokenProvider token_holder = NotificationTokenHolderFactory.provider;
            // The push token is attached only when a provider exists, allows uploads and has a
            // non-null token; otherwise devicePushToken stays unset.
            if (null != token_holder && token_holder.isTokenUploadAllowed()) {
                String token = token_holder.getToken();
                if (null != token) {
                    Log.d(TAG, "onCall: token obtained");
                    userObject.devicePushToken = token;
                }
            }

            // On success the id and login cookie are stored first, then the promise resolves, and
            // only then is the socket connected.
            tokenResponseProvider.retrieve().then(body -> {
                        if (null != body) {
                            Log.d(TAG, "Successful login with id " + body.getId());
                            CalvofenPreferences.setId(body.getId());

                            // The user token is saved first; if the jar holds a cookie for the
                            // server URL, the first such cookie replaces it as the saved login
                            // cookie.
                            CalvofenPreferences.saveLoginCookie(body.getUserToken());

                            List<Cookie> cookies = this.cookieJar.getCookies(getBuiltServerUrl());
                            if (null != cookies && cookies.size() > 0) {
                                CalvofenPreferences.saveLoginCookie(cookies.get(0).toString());
                            }

                            solver.resolve(true);
                            CalvofenSDK.session().connectSocket();
                        } else {
                            // A null body is treated like a failure: listeners see the socket as
                            // CLOSED and the caller gets an IdentifyUserTokenException.
                            EventBus.getDefault().post(new SocketStateChangeEvent(WebSocketState.CLOSED));
                            Promise.reject(solver, new IdentifyUserTokenException("The token is empty"));
                        }
                    }
            ).error(exception -> {
                // Any error from retrieve posts the same CLOSED event before rejecting with the
                // original exception.
                exception.printStackTrace();
                EventBus.getDefault().post(new SocketStateChangeEvent(WebSocketState.CLOSED));
                Promise.reject(solver, exception);
            });
        });
    }

    /**
     * Logout the participant by asking the `TokenResponseProvider` to do a `logout()` operation,
     * then cleans the participant session.
     * Returns `Promise<Boolean>` resolved with the result of the logout.
     */
    public Promise<Boolean> logout(String participantId) {
        if (!isInitialized()) {
            return Promise.reject(new IllegalStateException("Please initialize the SDK first using CalvofenSDK.initialize"));
        }

        // The local session is cleaned only after the provider's logout succeeds; on error the
        // session is left as it was and the error is passed to the caller.
        return new Promise<>((solver) ->
                tokenResponseProvider.logout()
                        .then(logout -> {
                            // The promise resolves with whatever boolean the provider's logout
                            // produced, not a fixed true.
                            cleanParticipantSession(participantId);
                            solver.resolve(logout);
                        })
                        .error(solver::reject)
        );
    }

    /**
     * Returns a `String` token from `tokenResponseProvider`, or null if there is none.
     */
    String getToken() {
        // Null until init runs.
        if (null == this.tokenResponseProvider) {
            return null;
        }
        return this.tokenResponseProvider.getToken();
    }

    /**
     * Returns a JWT `String` token from `tokenResponseProvider`. otherwise return null.
     */
    public String getJwtToken() {
        // Null before init, matching getToken.
        if (null == this.tokenResponseProvider) {
            return null;
        }
        return this.tokenResponseProvider.getJwtToken();
    }

    /**
     * Make reset of all requests services of CalvofenHttp
     */
    public void resetCalvofenHttp() {
        if (null == this.tokenResponseProvider) {
            return;
        }
        // Does nothing before init; otherwise the reset is left entirely to the provider.
        this.tokenResponseProvider.resetCalvofenHttp();
    }

    /**
     * Remove all session cookies or bearer tokens is any are present
     */
    public void cleanParticipantSession(String participantId) {
        if (null == this.tokenResponseProvider) {
            return;
        }
        // Called by logout after a successful provider logout, and may also be called directly; it
        // is a no-op before init.
        this.tokenResponseProvider.cleanUserSession(participantId);
    }

    /**
     * Returns a `String` URL from CalvofenEnvironmentHolder object.
     * If not initialized yet, returns null instead.
     */
    String getBuiltServerUrl() {
        // isInitialized only checks that a holder was stored, so this can return a URL even if the
        // client setup stopped early.
        if (!isInitialized()) {
            return null;
        }

        return this.environment_holder.getServerUrl();
    }

    private String getBuiltTelemetryServerUrl() {
        if (!isInitialized()) {
            return null;
        }

        return this.environment_holder.getTelemetryServerUrl();
    }

    /**
     * Returns the socket `String` URL, from the token provider when it gives one, else from the
     * CalvofenEnvironmentHolder object.
     * If not initialized yet, returns null instead.
     */
    public String getSocketUrl() {
        if (!isInitialized()) {
            return null;
        }

        // A provider exists once initialized: init always sets one.
        String url = this.tokenResponseProvider.getSocketUrl();
        // TextUtils.isEmpty treats both null and "" as empty, so either one falls back to the
        // environment's full socket URL.
        if (TextUtils.isEmpty(url)) {
            return this.environment_holder.getSocketUrl();
        }
        else {
            // The provider's URL is used as the base and only the environment's suffix is
            // appended; for example a base of A and a suffix of /s gives A/s.
            return url + this.environment_holder.getSocketUrlSuffixOnly();
        }
    }

    /**
     * Returns a retrofit service of the fallback client depending of a service `Class`.
     *
     * @param service_class            Service `Class`.
     * @param <RETROFIT_SERVICE_KLASS> Service type.
     * @return Returns the service, or null if not available.
     */
    public <RETROFIT_SERVICE_KLASS> RETROFIT_SERVICE_KLASS getServiceFallback(Class<RETROFIT_SERVICE_KLASS> service_class) {
        // Returns null until init has stored a holder and initRetrofit has built the fallback
        // instances.
        if (!isInitialized()) {
            return null;
        }

        // there no services for the RestApi
        if (null == retrofitsFallback) {
            return null;
        }

        if (null == retrofitsFallback.restapi) {
            return null;
        }

        // A stored null value falls through to the create call below and is replaced in the cache.
        if (servicesFallback.containsKey(service_class)) {
            Object o = servicesFallback.get(service_class);
            if (null != o) {
                return (RETROFIT_SERVICE_KLASS) o;
            }
        }

        // Services not cached ahead of time are always built on restapi, so they target the main
        // server through the fallback client.
        Object object = retrofitsFallback.restapi.create(service_class);
        servicesFallback.put(service_class, object);
        return (RETROFIT_SERVICE_KLASS) object;
    }

    @Override
    public void onException(Throwable throwable) {
        // Passed as the exception listener to each token provider, which reports its exceptions
        // here; they are only printed.
        throwable.printStackTrace();
    }

    public void registerTokenExpirationListener(TokenExpirationListener listener) {
        // A listener registered before init is dropped, and each new init creates a new provider
        // that does not receive earlier listeners.
        if (null == this.tokenResponseProvider) {
            return;
        }
        this.tokenResponseProvider.registerTokenExpirationListener(listener);
    }

    public boolean isInitialized() {
        // True as soon as any holder has been stored, whether or not the later setup steps
        // succeeded.
        return null != this.holder;
    }

    public OkHttpClient getClientFallback() {
        // Null until initClient has run successfully; after a re-init this returns the newly built
        // client.
        return clientFallback;
    }
}
