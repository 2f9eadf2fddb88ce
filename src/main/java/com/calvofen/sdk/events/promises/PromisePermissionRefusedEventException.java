/*
 * Checked exception that wraps a PermissionRefusedEvent; its message names the permission, for
 * example "Permission refused: CAMERA".
 */
package com.calvofen.sdk.events.promises;

import com.calvofen.sdk.events.error.PermissionRefusedEvent;

public class PromisePermissionRefusedEventException extends Exception {
    public final PermissionRefusedEvent event;

    public PromisePermissionRefusedEventException(PermissionRefusedEvent event) {
        // A null event throws NullPointerException here.
        super("Permission refused: " + event.permission);
        this.event = event;
    }
}
