/*
 * Mutable description of one audio device for the manager's device lists, built through chained
 * setters that each return this. Equality and hashing cover every field, the active flag included,
 * so the same device marked active and inactive compares unequal. copy produces a separate
 * instance, which Utils.deepCopy uses for each element when it copies a list.
 */
package com.zalsalin.voice.devicemanagement.devices;

import java.util.Objects;

/**
 * An audio device as the manager lists it. The type codes are those of
 * android.media.AudioDeviceInfo: 1 earpiece, 2 speaker, 3 wired headset, 4 wired headphones,
 * 7 Bluetooth SCO, 11 USB. Two devices are equal when all their values are.
 */
public class AudioDeviceInfo {
    /**
     * Every field starts at its Java default: null name and layouts, 0 for ids and type, and
     * inactive.
     */
    private String mName;
    private int mType;
    private int mInputId;
    private int mOutputId;
    private boolean mIsActive;
    private ChannelLayout mInputChannelLayout;
    private ChannelLayout mOutputChannelLayout;
    private int mVendorId;
    private int mProductId;

    public AudioDeviceInfo setName(String name) {
        this.mName = name;
        return this;
    }

    public AudioDeviceInfo setType(int type) {
        this.mType = type;
        return this;
    }

    public AudioDeviceInfo setInputId(int inputId) {
        this.mInputId = inputId;
        return this;
    }

    public AudioDeviceInfo setOutputId(int outputId) {
        this.mOutputId = outputId;
        return this;
    }

    /**
     * Setting this on an object already held in a hash set or used as a map key changes its hash,
     * because hashCode includes it.
     */
    public AudioDeviceInfo setIsActive(boolean isActive) {
        this.mIsActive = isActive;
        return this;
    }

    public AudioDeviceInfo setInputChannelLayout(ChannelLayout layout) {
        this.mInputChannelLayout = layout;
        return this;
    }

    public AudioDeviceInfo setOutputChannelLayout(ChannelLayout layout) {
        this.mOutputChannelLayout = layout;
        return this;
    }

    public AudioDeviceInfo setVendorId(int vendorId) {
        this.mVendorId = vendorId;
        return this;
    }

    public AudioDeviceInfo setProductId(int productId) {
        this.mProductId = productId;
        return this;
    }

    public String name() {
        return this.mName;
    }

    public int type() {
        return this.mType;
    }

    public int inputId() {
        return this.mInputId;
    }

    public int outputId() {
        return this.mOutputId;
    }

    public boolean isActive() {
        return this.mIsActive;
    }

    /**
     * Compares against the Android constant, so mType must hold Android device type codes.
     */
    public boolean isTypeBuiltinSpeaker() {
        return this.mType == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    }

    public boolean isTypeBluetoothSco() {
        return this.mType == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
    }

    /**
     * Returns an equal device; the channel layouts, which never change, are shared.
     */
    public AudioDeviceInfo copy() {
        // Every field must be listed here, or a copy would lose that value and no longer equal its
        // source.
        return new AudioDeviceInfo().setName(this.mName).setType(this.mType).setInputId(this.mInputId).setOutputId(this.mOutputId).setIsActive(this.mIsActive).setInputChannelLayout(this.mInputChannelLayout).setOutputChannelLayout(this.mOutputChannelLayout).setVendorId(this.mVendorId).setProductId(this.mProductId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioDeviceInfo)) {
            return false;
        }
        AudioDeviceInfo that = (AudioDeviceInfo) o;
        // The primitive fields are compared first; Objects.equals treats two null names or two
        // null layouts as equal.
        return this.mType == that.mType && this.mInputId == that.mInputId && this.mOutputId == that.mOutputId && this.mIsActive == that.mIsActive && this.mVendorId == that.mVendorId && this.mProductId == that.mProductId && Objects.equals(this.mName, that.mName) && Objects.equals(this.mInputChannelLayout, that.mInputChannelLayout) && Objects.equals(this.mOutputChannelLayout, that.mOutputChannelLayout);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal devices always have equal hashes.
        return Objects.hash(this.mName, this.mType, this.mInputId, this.mOutputId, this.mIsActive, this.mInputChannelLayout, this.mOutputChannelLayout, this.mVendorId, this.mProductId);
    }

    @Override
    public String toString() {
        return "AudioDeviceInfo{name=" + this.mName + ", type=" + this.mType + ", inputId=" + this.mInputId + ", outputId=" + this.mOutputId + ", isActive=" + this.mIsActive + ", inputChannelLayout=" + this.mInputChannelLayout + ", outputChannelLayout=" + this.mOutputChannelLayout + ", vendorId=" + this.mVendorId + ", productId=" + this.mProductId + '}';
    }

    /**
     * A channel count with its android.media.AudioFormat channel mask (e.g. 1/16 mono in, 2/12
     * stereo out).
     */
    public class ChannelLayout {
        /**
         * ChannelLayout is an inner, not static, class, so it is created from a device, for
         * example device.new ChannelLayout(2, 12); its equality ignores which device created it.
         */
        private final int mChannelCount;
        private final int mChannelMask;

        public ChannelLayout(int channelCount, int channelMask) {
            this.mChannelCount = channelCount;
            this.mChannelMask = channelMask;
        }

        @Override
        public boolean equals(Object o) {
            // The instanceof check also rejects null, so no separate null test is needed.
            if (!(o instanceof ChannelLayout)) {
                return false;
            }
            ChannelLayout that = (ChannelLayout) o;
            return this.mChannelCount == that.mChannelCount && this.mChannelMask == that.mChannelMask;
        }

        @Override
        public int hashCode() {
            // For 2 channels with mask 12 this gives 31 * 2 + 12 = 74; equal layouts always hash
            // alike.
            return 31 * this.mChannelCount + this.mChannelMask;
        }

        @Override
        public String toString() {
            return "ChannelLayout{channelCount=" + this.mChannelCount + ", channelMask=" + this.mChannelMask + '}';
        }
    }
}
