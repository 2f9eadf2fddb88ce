package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Event subclass with no fields, known as FilePresentationStarted; any JSON property it does not
 * map is dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("FilePresentationStarted")
public class FilePresentationStarted extends Event {

    @Override
    public String getType() {
        return "FilePresentationStarted";
    }
}
