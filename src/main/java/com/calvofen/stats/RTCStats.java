package com.calvofen.stats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One WebRTC stats object, as StatsBuilderFactory reads it: its type is the one the JSON names,
 * and its JSON is the object it was read from.
 */
public abstract class RTCStats extends AbstractStats<JSONObject> {
    private String type;

    /**
     * Runs after the mapper has built the object, so the type and the JSON come from the source
     * object. A missing type gives an empty string.
     */
    void readFrom(JSONObject object) {
        type = object.optString("type");
        setRawJson(object.toString());
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Parses a new object on each call, so changing the result leaves the stored JSON
        // unchanged.
        return new JSONObject(getRawJson());
    }
}
