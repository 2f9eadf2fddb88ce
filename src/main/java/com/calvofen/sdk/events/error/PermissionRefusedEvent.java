package com.calvofen.sdk.events.error;

/**
 * Posted when a media start needs an Android permission the app does not hold.
 */
public class PermissionRefusedEvent {
    /**
     * CAMERA is the only permission this event can name.
     */
    public enum Permission {
        CAMERA
    }

    public final Permission permission;

    public PermissionRefusedEvent(Permission permission) {
        this.permission = permission;
    }
}
