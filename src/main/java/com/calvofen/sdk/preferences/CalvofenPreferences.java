/*
 * Static wrapper over one private SharedPreferences file; init must run first, since every method
 * reads the static field it sets. Writes use apply, so they show in memory at once and reach disk
 * in the background.
 */
package com.calvofen.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;

import java.util.UUID;

/**
 * What the SDK keeps between runs: the logged-in participant, its login cookie and this device's
 * identifier.
 */
public class CalvofenPreferences {
    private static final String ID = "id";
    private static final String EXTERNAL_USER_INFO = "external_user_info";
    private static final String LOGIN_COOKIE = "login_cookie";
    private static final String DEVICE_IDENTIFIER = "device_identifier";

    /**
     * Null until init, so any earlier call throws NullPointerException.
     */
    private static SharedPreferences preferences;

    private CalvofenPreferences() {
    }

    public static void init(Context context, AbstractCalvofenEnvironmentHolder environmentHolder) {
        preferences = context.getSharedPreferences("calvofen_preferences", Context.MODE_PRIVATE);
    }

    public static String id() {
        // Null when no id was ever saved.
        return preferences.getString(ID, null);
    }

    public static void setId(String id) {
        preferences.edit().putString(ID, id).apply();
    }

    public static void setExternalUserInfo(ParticipantInfo participantInfo) {
        // Stored as the JSON text EventsFactory makes.
        preferences.edit().putString(EXTERNAL_USER_INFO, EventsFactory.getJson(participantInfo)).apply();
    }

    public static void saveLoginCookie(String cookie) {
        preferences.edit().putString(LOGIN_COOKIE, cookie).apply();
    }

    /**
     * Made on first use and kept, so the device keeps one identifier.
     */
    public static synchronized String deviceIdentifier() {
        // Synchronized so two first calls cannot make two identifiers; apply updates the in-memory
        // values before returning, so the next read finds this one.
        String identifier = preferences.getString(DEVICE_IDENTIFIER, null);
        if (null == identifier) {
            identifier = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_IDENTIFIER, identifier).apply();
        }
        return identifier;
    }
}
