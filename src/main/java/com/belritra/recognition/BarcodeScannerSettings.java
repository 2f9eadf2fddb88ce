package com.belritra.recognition;

/**
 * Settings of the barcode scanner of the recognition library, known by their native handle.
 */
public class BarcodeScannerSettings {

    private final long handle;

    /**
     * Wraps an existing native handle; this class neither creates nor frees it.
     */
    public BarcodeScannerSettings(long handle) {
        this.handle = handle;
    }

    public long getHandle() {
        return handle;
    }
}
