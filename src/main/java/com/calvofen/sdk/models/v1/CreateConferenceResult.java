/*
 * Jackson-mapped reply to a conference create or demo request; JSON keys not declared here are
 * skipped.
 */
package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateConferenceResult {

    public String conferenceId;
    public String conferenceAlias;
    public String ownerToken;
    public boolean isNew;
}
