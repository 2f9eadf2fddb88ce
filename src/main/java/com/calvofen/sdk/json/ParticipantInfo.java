package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * How a participant presents itself: display name, the app's own id for it, and avatar.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParticipantInfo {
    private String name;
    /**
     * The app's own id for the participant, not the backend's participant id.
     */
    private String externalId;
    private String avatarUrl;

    /**
     * An empty constructor for JSON parsing; fields stay null until filled from the JSON.
     */
    public ParticipantInfo() {
    }

    public ParticipantInfo(String name, String externalId, String avatarUrl) {
        this.name = name;
        this.externalId = externalId;
        this.avatarUrl = avatarUrl;
    }

    public String getName() {
        return name;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
