package com.calvofen.sdk.exceptions;

import com.calvofen.sdk.json.ConferencePermission;

/**
 * An action the participant's conference permissions do not allow.
 */
public class ConferencePermissionException extends Exception {
    public final ConferencePermission permission;

    public ConferencePermissionException(ConferencePermission permission) {
        // The enum name goes into the message, for example "Missing conference permission
        // SEND_VIDEO"; a null permission gives "null".
        super("Missing conference permission " + permission);
        this.permission = permission;
    }
}
