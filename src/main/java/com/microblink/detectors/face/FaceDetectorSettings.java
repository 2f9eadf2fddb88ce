package com.microblink.detectors.face;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.detectors.DecodingInfo;
import com.microblink.detectors.DetectorSettings;
import com.microblink.geometry.Rectangle;
import com.microblink.secured.NativeLibraryLoader;

import java.util.Objects;

/**
 * Settings for face detection
 */
public class FaceDetectorSettings extends DetectorSettings {

    /**
     * Image of a successfully detected face
     */
    public static final String FACE_IMAGE_NAME = "Face";

    /**
     * Full Document Image
     */
    public static final String FULL_DOCUMENT_IMAGE = "FullDocument";

    /**
     * Information which fields to decode, where to decode them from and which decoder to use
     */
    private DecodingInfo decodingInfo;

    /**
     * Create {@link FaceDetectorSettings} from decoding info object
     *
     * @param info
     *            desired decoding info
     */
    public FaceDetectorSettings(DecodingInfo info) {
        // Checked before any native object exists, so a null argument fails fast without
        // allocating a native context that nothing would hold.
        Objects.requireNonNull(info, "Decoding info cannot be null");
        // The native context must exist before setDecodingInfo, because that call passes it to
        // native code.
        nativeContext = nativeConstruct();
        setDecodingInfo(info);
    }

    /**
     * Create {@link FaceDetectorSettings} object from fields to decode
     * The whole image will be used as scan region
     *
     * @param fieldsToDecode
     *                  fields that will be decoded
     */
    public FaceDetectorSettings(int fieldsToDecode) {
        // The rectangle spans 0 to 1 on both axes, so it covers the whole image when coordinates
        // are relative.
        this(new DecodingInfo(new Rectangle(0, 0, 1, 1), fieldsToDecode,"wholeFace"));
    }


    /**
     * Sets information about fields to decode
     * @param decodingInfo new desired decoding info
     */
    public void setDecodingInfo(DecodingInfo decodingInfo) {
        Objects.requireNonNull(decodingInfo, "Decoding info cannot be null");
        this.decodingInfo = decodingInfo;
        nativeSetDecodingInfo(nativeContext, decodingInfo.getNativeContext());
    }

    /**
     * Returns currently used DecodingInfo object
     * @return currently used DecodingInfo object
     */
    public DecodingInfo getDecodingInfo() {
        return decodingInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write this object to Android {@link android.os.Parcel}
     * @param dest parcel to write to
     * @param flags flags for writing this object
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must be read back in the same order by the Parcel constructor, right after the
        // superclass data.
        dest.writeParcelable(decodingInfo, 0);
    }


    /**
     * Creator of FaceDetectorSettings from Android {@link android.os.Parcel}
     */
    public static final Parcelable.Creator<FaceDetectorSettings> CREATOR = new Parcelable.Creator<FaceDetectorSettings>() {
        @Override
        public FaceDetectorSettings createFromParcel(Parcel in) {
            return new FaceDetectorSettings(in);
        }

        @Override
        public FaceDetectorSettings[] newArray(int size) {
            return new FaceDetectorSettings[size];
        }
    };


    /**
     * Reconstruct this object from Android {@link android.os.Parcel}
     * @param in parcel to reconstruct from
     */
    protected FaceDetectorSettings(Parcel in) {
        // Parcel reconstruction can happen before any other constructor has loaded the library, so
        // it is loaded here before the first native call.
        NativeLibraryLoader.loadLibrary();
        nativeContext = nativeConstruct();
        // No null check is made here, unlike the public constructor; a parcel holding a null
        // decoding info fails on the next line.
        decodingInfo = in.readParcelable(DecodingInfo.class.getClassLoader());
        nativeSetDecodingInfo(nativeContext, decodingInfo.getNativeContext());
    }

    /**
     *                  ------ NATIVE METHODS ------
     */
    private static native long nativeConstruct();

    private static native void nativeSetDecodingInfo(long context, long decodingInfoNativeContext);
}
