/*
 * Mutable request body built by chained setters, each of which stores its argument and returns
 * this; any field left unset stays null.
 */
package com.calvofen.sdk.json;

import com.calvofen.sdk.json.internal.MetadataHolder;
import com.calvofen.sdk.json.internal.ParamsHolder;

/**
 * Body of the create request.
 */
public class CreateConferenceParams {
    public String conferenceAlias;
    public MetadataHolder metadata;
    public ParamsHolder params;

    /**
     * Starts with every field null.
     */
    public CreateConferenceParams() {
    }

    /**
     * Chain calls, for example new
     * CreateConferenceParams().setConferenceAlias(alias).setParamsHolder(params).
     */
    public CreateConferenceParams setConferenceAlias(String conferenceAlias) {
        this.conferenceAlias = conferenceAlias;
        return this;
    }

    /**
     * Replaces any earlier value; passing null clears it.
     */
    public CreateConferenceParams setMetadataHolder(MetadataHolder metadata) {
        this.metadata = metadata;
        return this;
    }

    public CreateConferenceParams setParamsHolder(ParamsHolder params) {
        this.params = params;
        return this;
    }
}
