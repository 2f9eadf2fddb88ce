package com.calvofen.sdk.json.internal;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's metadata of a conference to create, sent as a JSON object.
 */
public class MetadataHolder {
    private final Map<String, Object> metadata = new HashMap<>();

    @JsonValue
    public Map<String, Object> build() {
        return metadata;
    }
}
