/*
 * Stand-in for the conferencing backend's token and session endpoints, which can not be had here:
 * part of the backend stand-in on okhttp's MockWebServer (see Backend).
 */
package com.calvofen.backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;

/**
 * The backend stand-in's authentication (stand-in for the backend's token and session endpoints).
 * Sign-in is not rebuilt: any key and secret get an access token. Access tokens live
 * {@link #setTokenLifetime(long)} ms; a request with a missing, unknown or expired one gets 401.
 * Identify makes (or finds, by external id) the user and opens a session named by the "session"
 * cookie; logout ends it and closes its sockets.
 */
public class Auth {
    public static final long DEFAULT_TOKEN_LIFETIME_MS = 60 * 60 * 1000;
    public static final String SESSION_COOKIE = "session";

    private final Backend backend;
    private volatile long tokenLifetimeMs = DEFAULT_TOKEN_LIFETIME_MS;
    private final Map<String, Long> tokenExpiries = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();

    public static class User {
        public final String id = UUID.randomUUID().toString();
        public volatile String name;
        public volatile String externalId;
        public volatile String avatarUrl;
    }

    Auth(Backend backend) {
        this.backend = backend;
        // the SDK's key/secret sign-in, and the app server's request for a client access token
        backend.route("POST", "v1/oauth2/token", this::token);
        backend.route("POST", "v1/oauth2/client-access-token", this::token);
        backend.route("POST", "v1/session/identify", this::identify);
        backend.route("POST", "v1/session/logout", this::logout);
    }

    /**
     * Lifetime of the access tokens issued from now on.
     */
    public void setTokenLifetime(long milliseconds) {
        tokenLifetimeMs = milliseconds;
    }

    /**
     * Refuses with 401 a request whose bearer token is missing, unknown or expired.
     */
    public void checkToken(Backend.Request request) {
        String authorization = request.header("Authorization");
        String token = null == authorization ? null : authorization.replaceFirst("^Bearer ", "");
        Long expiry = null == token ? null : tokenExpiries.get(token);
        if (null == expiry || expiry < System.currentTimeMillis()) {
            throw new Backend.Refusal(401, 0, "Missing, unknown or expired access token");
        }
    }

    /**
     * The user whose session the request's cookie names, after {@link #checkToken}; 403 without
     * an open session.
     */
    public User user(Backend.Request request) {
        checkToken(request);
        String session = request.cookie(SESSION_COOKIE);
        User user = null == session ? null : sessions.get(session);
        if (null == user) throw new Backend.Refusal(403, 0, "No open session");
        return user;
    }

    public User findUser(String id) {
        for (User user : users.values()) {
            if (user.id.equals(id)) return user;
        }
        return null;
    }

    /**
     * The user that identified with that external id, or null.
     */
    public User findUserByExternalId(String externalId) {
        return null == externalId ? null : users.get("external:" + externalId);
    }

    private MockResponse token(Backend.Request request) {
        String authorization = request.header("Authorization");
        String[] credentials = null == authorization || !authorization.startsWith("Basic ") ? null
                : new String(Base64.getDecoder().decode(authorization.substring(6))).split(":", 2);
        if (null == credentials || 2 != credentials.length || credentials[0].isEmpty()) {
            throw new Backend.Refusal(401, 0, "Basic key and secret expected");
        }
        if (!request.body().contains("grant_type=client_credentials")) {
            throw new Backend.Refusal(400, 0, "Unsupported grant type");
        }
        String token = UUID.randomUUID().toString();
        long lifetime = tokenLifetimeMs;
        tokenExpiries.put(token, System.currentTimeMillis() + lifetime);

        Map<String, Object> body = new HashMap<>();
        body.put("access_token", token);
        body.put("token_type", "Bearer");
        body.put("expires_in", lifetime / 1000);
        return Backend.json(body);
    }

    private MockResponse identify(Backend.Request request) {
        checkToken(request);
        JsonNode info = request.body(JsonNode.class);
        String externalId = info.path("externalId").asText(null);
        String key = null != externalId ? "external:" + externalId
                : "device:" + info.path("deviceIdentifier").asText("");
        User user = users.computeIfAbsent(key, k -> new User());
        user.name = info.path("name").asText(null);
        user.externalId = externalId;
        user.avatarUrl = info.path("avatarUrl").asText(null);

        String userToken = UUID.randomUUID().toString();
        sessions.put(userToken, user);

        Map<String, Object> body = new HashMap<>();
        body.put("id", user.id);
        body.put("userToken", userToken);
        return Backend.json(body).addHeader("Set-Cookie", SESSION_COOKIE + "=" + userToken + "; Path=/");
    }

    private MockResponse logout(Backend.Request request) {
        user(request);
        String session = request.cookie(SESSION_COOKIE);
        sessions.remove(session);
        backend.sockets.closeSession(session);
        return Backend.json(new HashMap<>())
                .addHeader("Set-Cookie", SESSION_COOKIE + "=; Max-Age=0; Path=/");
    }
}
