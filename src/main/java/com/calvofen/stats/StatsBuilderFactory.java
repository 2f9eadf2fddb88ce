package com.calvofen.stats;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a WebRTC stats object into the class its "type" names (see AbstractStats).
 */
public class StatsBuilderFactory {
    /**
     * Fields without a matching member are ignored. A type with no class gives null instead of an
     * error, which parseObject returns.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE);

    private StatsBuilderFactory() {
    }

    /**
     * Null for an object without a type or with a type no class stands for.
     */
    @SuppressWarnings("unchecked")
    public static AbstractStats<JSONObject> parseObject(JSONObject object) throws JSONException {
        // Checked first, so an object without a type never reaches the mapper.
        if (!object.has("type")) return null;
        try {
            AbstractStats<JSONObject> stats = mapper.readValue(object.toString(), AbstractStats.class);
            // Only RTCStats subclasses take the type and raw JSON from the source object. Other
            // AbstractStats keep what the mapper set.
            if (stats instanceof RTCStats) ((RTCStats) stats).readFrom(object);
            return stats;
        } catch (IOException e) {
            // Mapping errors reach callers as JSONException, keeping only the message.
            throw new JSONException(e.getMessage());
        }
    }
}
