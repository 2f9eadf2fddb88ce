package com.calvofen.sdk.authent.models;

/**
 * Body of the identify request: who logs in and from which device.
 */
public class UserInfoBody {
    public String name;
    public String externalId;
    public String avatarUrl;
    public String deviceIdentifier;
    public DeviceType deviceType;
    public String devicePushToken;

    /**
     * The device fields stay null here; callers set them through the public fields.
     */
    public UserInfoBody(String name, String externalId, String avatarUrl) {
        this.name = name;
        this.externalId = externalId;
        this.avatarUrl = avatarUrl;
    }
}
