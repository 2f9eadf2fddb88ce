package com.calvofen.sdk.models.v1;

public enum ConferenceType {
    SDK_CONF;

    /**
     * Case is ignored; unknown names give SDK_CONF.
     */
    public static ConferenceType fromId(String id) {
        // A null id matches no name either and also gives SDK_CONF.
        for (ConferenceType value : values()) {
            if (value.name().equalsIgnoreCase(id)) return value;
        }
        return SDK_CONF;
    }
}
