package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Event subclass with no fields, known to Jackson as FileSharedEvent rather than by the class
 * name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName("FileSharedEvent")
public class FileAddedEvent extends Event {

    @Override
    public String getType() {
        return "FileSharedEvent";
    }
}
