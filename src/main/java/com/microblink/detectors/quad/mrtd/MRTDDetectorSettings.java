package com.microblink.detectors.quad.mrtd;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.detectors.DecodingInfo;
import com.microblink.detectors.quad.QuadDetectorSettings;
import com.microblink.geometry.Rectangle;
import com.microblink.secured.NativeLibraryLoader;

public class MRTDDetectorSettings extends QuadDetectorSettings {

    /**
     * Constructor for creating MRTDDetectorSettings using decoding infos
     * The detection will be limited to desired scan regions
     *
     * @param decodingInfos
     *            desired decoding info array
     */
    public MRTDDetectorSettings(DecodingInfo[] decodingInfos) {
        // The native context must exist before setDecodingInfos, which passes it to native code.
        nativeContext = nativeConstruct();
        setDecodingInfos(decodingInfos);
    }

    /**
     * Constructor for creating MRTDDetectorSettings using desired fields to decode
     * @param fieldsToDecode
     *          desired fields to describe mrtd zone
     */
    public MRTDDetectorSettings(int fieldsToDecode) {
        // A single region covering 0 to 1 on both axes, meaning the whole image.
        this(new DecodingInfo[] {new DecodingInfo(new Rectangle(0, 0, 1, 1), fieldsToDecode,"wholeMRZ")});
    }

    /**
     * Instruct the detector to detect full document along with MRZ or MRTD zone.
     *
     * @param value
     *          whether full document should be detected or not
     */
    public void setDetectFullDocument(boolean value) {
        nativeSetDetectFullDocument(nativeContext, value);
    }

    /**
     * Returns whether full document should be detected or not
     * @return true when full document should be detected, false otherwise.
     */
    public boolean shouldDetectFullDocument() {
        return nativeShouldDetectFullDocument(nativeContext);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The flag is read back from native state, since no Java field keeps it.
        dest.writeByte(this.shouldDetectFullDocument() ? (byte) 1 : (byte) 0);
    }

    /**
     * Reconstruct this object from Android {@link android.os.Parcel}
     * @param in parcel to reconstruct from
     */
    protected MRTDDetectorSettings(Parcel in) {
        // Loaded here because reconstruction from a parcel may run before any other native use.
        NativeLibraryLoader.loadLibrary();
        nativeContext = nativeConstruct();
        // The count is written by QuadDetectorSettings.writeToParcel and is needed to size the
        // array for readTypedArray.
        DecodingInfo[] decodingInfos = new DecodingInfo[in.readInt()];
        in.readTypedArray(decodingInfos, DecodingInfo.CREATOR);
        setDecodingInfos(decodingInfos);
        // Read after the decoding infos, mirroring the write order; only 1 counts as true.
        setDetectFullDocument(in.readByte() == 1);
    }

    public static final Parcelable.Creator<MRTDDetectorSettings> CREATOR = new Parcelable.Creator<MRTDDetectorSettings>() {
        @Override
        public MRTDDetectorSettings createFromParcel(Parcel source) {
            return new MRTDDetectorSettings(source);
        }

        @Override
        public MRTDDetectorSettings[] newArray(int size) {
            return new MRTDDetectorSettings[size];
        }
    };

    /**
     *                  ------ NATIVE METHODS ------
     */
    private static native long nativeConstruct();

    private static native void nativeSetDetectFullDocument(long nativeContext, boolean value);

    private static native boolean nativeShouldDetectFullDocument(long nativeContext);
}
