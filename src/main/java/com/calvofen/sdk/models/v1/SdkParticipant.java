/*
 * Jackson model of one participant entry in the conference status: its user id, its raw status and
 * a nested Metadata with external name, id and photo URL; unknown fields are ignored at both
 * levels.
 */
package com.calvofen.sdk.models.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A participant as the conference status lists it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SdkParticipant {
    private String userId;
    /**
     * Raw text; ConferenceParticipantStatus.fromString maps it ignoring case, giving UNKNOWN for
     * null or unknown names.
     */
    private String status;
    /**
     * Stays null when the JSON has no metadata object.
     */
    private Metadata metadata;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Metadata {
        private String externalName;
        private String externalId;
        private String externalPhotoUrl;

        public String getExternalName() {
            return externalName;
        }

        public String getExternalId() {
            return externalId;
        }

        public String getExternalPhotoUrl() {
            return externalPhotoUrl;
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getStatus() {
        return status;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
