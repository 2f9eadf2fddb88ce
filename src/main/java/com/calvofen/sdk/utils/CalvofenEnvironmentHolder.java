/*
 * Builds every backend URL from either one override or the region. The constructor reads the
 * manifest override once. Each getter prefers the override when present, and otherwise composes
 * https or wss URLs on the region's host names. REST, telemetry and manifest URLs end in a slash
 * so relative paths can be appended. The socket URL turns the scheme into ws or wss and adds the
 * session websocket path.
 */
package com.calvofen.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * The backend's hosts for the chosen region. The manifest meta-data "calvofen_server_url", when
 * given, replaces the region's hosts for REST, telemetry and the websocket.
 */
public class CalvofenEnvironmentHolder extends AbstractCalvofenEnvironmentHolder {
    public static final String SERVER_URL_METADATA = "calvofen_server_url";
    private static final String VERSION_NAME = "3.1.1";
    private static final String SOCKET_SUFFIX = "/v1/session/websocket";

    private final String serverUrl;

    public CalvofenEnvironmentHolder(Context context) {
        super(context);
        String url = AndroidManifest.readMetadata(context, SERVER_URL_METADATA, null);
        // An empty value counts as absent, and trailing slashes are stripped so the getters can
        // add exactly one; a value ending in "//" loses both.
        serverUrl = TextUtils.isEmpty(url) ? null : url.replaceAll("/+$", "");
    }

    /**
     * "session.calvofen.com" without a region, "eu.session.calvofen.com" for the region "eu".
     */
    private String host(String service) {
        return (TextUtils.isEmpty(region) ? "" : region + ".") + service + ".calvofen.com";
    }

    @Override
    public String getTelemetryServerUrl() {
        if (null != serverUrl) return serverUrl + "/";
        return "https://" + host("telemetry") + "/";
    }

    @Override
    public String getServerUrl() {
        if (null != serverUrl) return serverUrl + "/";
        return "https://" + host("session") + "/";
    }

    @Override
    public String getSocketUrl() {
        // Only the leading "http" is replaced, so http becomes ws and https becomes wss with its s
        // kept.
        if (null != serverUrl) return serverUrl.replaceFirst("^http", "ws") + SOCKET_SUFFIX;
        return "wss://" + host("session") + SOCKET_SUFFIX;
    }

    @Override
    public String getSocketUrlSuffixOnly() {
        return SOCKET_SUFFIX;
    }

    @Override
    public String getManifestUrl() {
        // Follows the override too, since it builds on getServerUrl's trailing slash.
        return getServerUrl() + "v1/manifest";
    }

    @Override
    public String getRegisterErrorMessage() {
        return "The SDK is not initialized. Please use CalvofenSDK.initialize() before opening a session";
    }

    @Override
    public String getVersionName() {
        return VERSION_NAME;
    }
}
