package com.calvofen.sdk.services.authenticate;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps, in memory, the cookies the backend's host sets (the session cookie of identify) and sends
 * them back to it; a cookie set again replaces the old one, and an expired one is dropped.
 */
public class CalvofenCookieJar implements CookieJar {
    private final HttpUrl server;
    private final List<Cookie> cookies = new ArrayList<>();

    public CalvofenCookieJar(String serverUrl) {
        server = null == serverUrl ? null : HttpUrl.parse(serverUrl);
    }

    /**
     * Only cookies from the backend's own host are kept; when no server url was given or it could
     * not be parsed, nothing is stored.
     */
    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
        if (null == server || !server.host().equals(url.host())) return;
        for (Cookie cookie : received) {
            // The loop walks a copy because it removes from the list. A cookie with the same name,
            // domain and path counts as the same one.
            for (Cookie old : new ArrayList<>(cookies)) {
                if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                        && old.path().equals(cookie.path())) cookies.remove(old);
            }
            // Expiry is checked after the removal, so a cookie set with a past expiry deletes the
            // stored one.
            if (cookie.expiresAt() > System.currentTimeMillis()) cookies.add(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> matching = new ArrayList<>();
        // This walks a copy too, because expired cookies are dropped along the way.
        for (Cookie cookie : new ArrayList<>(cookies)) {
            if (cookie.expiresAt() <= System.currentTimeMillis()) {
                cookies.remove(cookie);
            } else if (cookie.matches(url)) {
                matching.add(cookie);
            }
        }
        return matching;
    }

    /**
     * The cookies sent with a request to the url; empty for a url that is not http(s).
     */
    public List<Cookie> getCookies(String url) {
        // HttpUrl.parse gives null for text that is not an http or https url, which yields an
        // empty list.
        HttpUrl httpUrl = null == url ? null : HttpUrl.parse(url);
        return null == httpUrl ? new ArrayList<>() : loadForRequest(httpUrl);
    }
}
