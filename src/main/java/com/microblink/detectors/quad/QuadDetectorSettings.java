package com.microblink.detectors.quad;

import android.os.Parcel;

import com.microblink.detectors.DecodingInfo;
import com.microblink.detectors.DetectorSettings;

/**
 * Abstract base class for quad detector settings
 */
public abstract class QuadDetectorSettings extends DetectorSettings {

    /**
     * Decoding infos describing the scan regions
     */
    private DecodingInfo[] decodingInfos;

    /**
     * Sets decoding infos. At least one must be set.
     * @param decodingInfos
     *          decoding infos to set as scan regions
     */
    public void setDecodingInfos(DecodingInfo[] decodingInfos) {
        // Rejects empty input as well as null, but reports both with NullPointerException.
        if (decodingInfos == null || decodingInfos.length == 0) {
            throw new NullPointerException("Decoding infos cannot be null nor empty");
        }
        this.decodingInfos = decodingInfos;

        // One native handle per decoding info, in the same order.
        long[] nativeContexts = new long [decodingInfos.length];

        for (int i = 0; i < decodingInfos.length; i++) {
            nativeContexts[i] = decodingInfos[i].getNativeContext();
        }

        // Requires the subclass to have set nativeContext before calling this.
        nativeSetDecodingInfos(nativeContext, nativeContexts);
    }

    /**
     * Subclasses must create nativeContext before calling setDecodingInfos.
     */
    protected QuadDetectorSettings() {
        // called from subclass
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The length is written ahead of the array so the reader can allocate a correctly sized
        // array before readTypedArray.
        dest.writeInt(this.decodingInfos.length);
        dest.writeTypedArray(this.decodingInfos, 0);
    }

    /**
     *                  ------ NATIVE METHODS ------
     */
    private static native void nativeSetDecodingInfos(long nativeContext, long[] decodingInfosArray);
}
