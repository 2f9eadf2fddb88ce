package com.calvofen.sdk.factories;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON to and from the SDK's events and messages. Mapping to com.calvofen.sdk.json.Event picks the
 * subclass from the "type" property.
 */
public class EventsFactory {
    /**
     * One shared mapper; unknown keys are skipped rather than failing.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private EventsFactory() {
    }

    /**
     * Null when the text can not be read as the class (an unknown event type included).
     */
    public static <T> T mapping(String json, Class<T> klass) {
        // Any failure, bad JSON and unknown event types alike, yields null, so callers must check.
        try {
            return mapper.readValue(json, klass);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getJson(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (Exception e) {
            // Null on failure; no exception reaches the caller.
            e.printStackTrace();
            return null;
        }
    }
}
