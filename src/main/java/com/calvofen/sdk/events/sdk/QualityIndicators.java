package com.calvofen.sdk.events.sdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.calvofen.sdk.json.Event;

/**
 * Call quality as a mean opinion score: 0 when unknown, else 1 (bad) to 5 (good).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("QualityIndicators")
public class QualityIndicators extends Event {

    public float mos;

    /**
     * Jackson builds the event through this constructor; mos then stays 0, meaning unknown.
     */
    public QualityIndicators() {
    }

    public QualityIndicators(float mos) {
        this.mos = mos;
    }

    @Override
    public String getType() {
        // Must equal the JsonTypeName so the event maps both ways.
        return "QualityIndicators";
    }
}
