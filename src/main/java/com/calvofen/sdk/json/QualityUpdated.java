/*
 * Event subclass with no fields, known as QualityUpdated; any JSON property it does not map is
 * dropped.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("QualityUpdated")
public class QualityUpdated extends Event {

    @Override
    public String getType() {
        return "QualityUpdated";
    }
}
