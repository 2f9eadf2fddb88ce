package com.calvofen.sdk.json.internal;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a conference to create, sent as a JSON object.
 */
public class ParamsHolder {
    private final Map<String, Object> params = new HashMap<>();

    public ParamsHolder() {
    }

    /**
     * Setting it again replaces the earlier codec; returning this lets calls chain.
     */
    public ParamsHolder setVideoCodec(String videoCodec) {
        params.put("videoCodec", videoCodec);
        return this;
    }

    @JsonValue
    public Map<String, Object> build() {
        return params;
    }
}
