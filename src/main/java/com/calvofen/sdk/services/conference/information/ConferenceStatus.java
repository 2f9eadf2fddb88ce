/*
 * Stages a conference moves through, from creation to leaving, plus ERROR.
 */
package com.calvofen.sdk.services.conference.information;

public enum ConferenceStatus {
    DEFAULT,
    CREATING,
    CREATED,
    JOINING,
    JOINED,
    LEAVING,
    LEFT,
    ERROR
}
