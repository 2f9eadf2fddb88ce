package com.calvofen.sdk.authent.token;

import android.util.Base64;

import com.calvofen.sdk.json.ConferencePermission;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A conference access token, a JWT whose payload lists the granted permissions under
 * "authorities".
 */
public class AccessToken {
    private final String token;
    private Body body;

    public static class Body {
        private final Set<ConferencePermission> authorities = new HashSet<>();

        public Set<ConferencePermission> getAuthorities() {
            return authorities;
        }
    }

    public AccessToken(String token) {
        this.token = token;
    }

    public String getTokenString() {
        return token;
    }

    /**
     * Read from the token's payload on first use. A token that is not a JWT, and names that are
     * not permissions, grant nothing.
     */
    public synchronized Body getBody() {
        // Cached after the first call even when reading failed, so a bad token is parsed once and
        // grants nothing.
        if (null != body) return body;

        body = new Body();
        try {
            // Part 1 is the payload of header.payload.signature; a token with no dot throws here,
            // is caught below, and grants nothing.
            String payload = new String(Base64.decode(token.split("\\.")[1],
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8");
            JSONArray authorities = new JSONObject(payload).optJSONArray("authorities");
            for (int i = 0; null != authorities && i < authorities.length(); i++) {
                for (ConferencePermission permission : ConferencePermission.values()) {
                    // Unknown names are skipped, and a repeated name counts once, since
                    // authorities is a set.
                    if (permission.name().equals(authorities.optString(i))) body.authorities.add(permission);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }
}
