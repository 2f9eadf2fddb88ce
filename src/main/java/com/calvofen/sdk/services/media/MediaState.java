/*
 * Lifecycle of media: stopped, starting, started, then stopping back.
 */
package com.calvofen.sdk.services.media;

public enum MediaState {
    STOPPED,
    STARTING,
    STARTED,
    STOPPING
}
