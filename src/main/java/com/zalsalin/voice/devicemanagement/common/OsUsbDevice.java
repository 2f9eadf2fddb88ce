/*
 * Immutable value that OsUsbHelper builds for an attached USB audio device and hands to its
 * observers.
 */
package com.zalsalin.voice.devicemanagement.common;

/**
 * A USB audio device: its USB identity and the ids of its OS audio devices (0 when the OS lists
 * none).
 */
public class OsUsbDevice {
    /**
     * The USB product name, or the USB device name when the device reports no product name.
     */
    private final String mProductName;
    /**
     * Id of the first OS audio input of a USB type, found by type and not matched to this USB
     * device.
     */
    private final int mInputId;
    private final int mOutputId;
    /**
     * Vendor and product ids exactly as the UsbDevice reports them.
     */
    private final int mVendorId;
    private final int mProductId;

    public OsUsbDevice(String productName, int inputId, int outputId, int vendorId, int productId) {
        this.mProductName = productName;
        this.mInputId = inputId;
        this.mOutputId = outputId;
        this.mVendorId = vendorId;
        this.mProductId = productId;
    }

    public String getProductName() {
        return this.mProductName;
    }

    public int getInputId() {
        return this.mInputId;
    }

    public int getOutputId() {
        return this.mOutputId;
    }

    public int getVendorId() {
        return this.mVendorId;
    }

    public int getProductId() {
        return this.mProductId;
    }

    @Override
    public String toString() {
        return "OsUsbDevice{productName=" + this.mProductName + ", inputId=" + this.mInputId + ", outputId=" + this.mOutputId + ", vendorId=" + this.mVendorId + ", productId=" + this.mProductId + '}';
    }
}
