package com.calvofen.android.media.client;

/**
 * A diagnostic dump of the media engine, known by the native reference the engine made for it.
 */
public class DvcClientDump {
    private final long nativeRef;

    /**
     * Only holds the reference; nothing here reads or frees it.
     */
    public DvcClientDump(long nativeRef) {
        this.nativeRef = nativeRef;
    }
}
