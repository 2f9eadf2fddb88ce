package com.microblink.detectors.multi;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.detectors.DetectorSettings;
import com.microblink.secured.NativeLibraryLoader;

/**
 * Class representing settings for {@link MultiDetector}
 */
public class MultiDetectorSettings extends DetectorSettings {

    /**
     * False unless set through {@link #setAllowMultipleDetectorResults(boolean)} or read from a
     * parcel.
     */
    private boolean allowMultipleDetectorResults;
    private DetectorSettings[] settingsArray;

    /**
     * Creates new instance of
     * {@link MultiDetectorSettings}
     * from array of {@link DetectorSettings}.
     *
     * Input array must not be null or empty.
     *
     * @param settingsArray
     *              array of detector settings that will be used by {@link MultiDetector}.
     */
    public MultiDetectorSettings(DetectorSettings[] settingsArray) {
        // Checked before nativeConstruct so that invalid input allocates no native object.
        if (settingsArray == null || settingsArray.length == 0) {
            throw new IllegalArgumentException("Settings array must be non-null and non-empty!");
        }
        nativeContext = nativeConstruct();
        // Must be assigned before getNativeContexts, which reads this field rather than its
        // parameter.
        this.settingsArray = settingsArray;
        nativeSetSettingsArray(nativeContext, getNativeContexts(settingsArray));
        nativeSetAllowMultipleDetectorResults(nativeContext, allowMultipleDetectorResults);
    }

    /**
     * The result is sized from and filled from the field this.settingsArray; the parameter only
     * bounds the loop, so callers store the field first.
     */
    private long[] getNativeContexts(DetectorSettings[] settingsArray){
        long[] settingsNativeArray = new long[this.settingsArray.length];
        for (int i = 0; i < settingsArray.length; i++) {
            if (this.settingsArray != null) {
                settingsNativeArray[i] = this.settingsArray[i].getNativeContext();
            } else {
                settingsNativeArray[i] = 0;
            }
        }
        return settingsNativeArray;
    }

    /**
     * Sets the array of detector settings.
     *
     * Input array must not be null or empty.
     *
     * @param detectorSettings
     *              array of detector settings to use
     */
    public void setSettingsArray(DetectorSettings[] detectorSettings) {
        if (detectorSettings == null || detectorSettings.length == 0) {
            throw new IllegalArgumentException("Settings array must be non-null and non-empty!");
        }
        // Stored before converting, because getNativeContexts reads the field.
        this.settingsArray = detectorSettings;
        nativeSetSettingsArray(nativeContext, getNativeContexts(detectorSettings));
    }

    /**
     * Sets whether the results of several detectors may be reported at once.
     *
     * @param allowMultipleDetectorResults
     *              true to allow multiple detector results
     */
    public void setAllowMultipleDetectorResults(boolean allowMultipleDetectorResults) {
        this.allowMultipleDetectorResults = allowMultipleDetectorResults;
        nativeSetAllowMultipleDetectorResults(nativeContext, allowMultipleDetectorResults);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The order here, the array and then the flag as an int, must match the order read in the
        // Parcel constructor.
        dest.writeParcelableArray(settingsArray, 0);
        dest.writeInt(allowMultipleDetectorResults ? 1 : 0);
    }

    protected MultiDetectorSettings(Parcel in) {
        NativeLibraryLoader.loadLibrary();
        nativeContext = nativeConstruct();
        Parcelable[] parcelables = in.readParcelableArray(DetectorSettings.class.getClassLoader());
        // An empty or null array in the parcel leaves the native settings array unset instead of
        // throwing as the public constructors do.
        if (parcelables != null && parcelables.length > 0) {
            settingsArray = new DetectorSettings[parcelables.length];
            for (int i = 0; i < parcelables.length; i++) {
                settingsArray[i] = (DetectorSettings) parcelables[i];
            }
            nativeSetSettingsArray(nativeContext, getNativeContexts(settingsArray));
        }
        // Any value other than 1 reads as false.
        allowMultipleDetectorResults = in.readInt() == 1;
        nativeSetAllowMultipleDetectorResults(nativeContext, allowMultipleDetectorResults);
    }


    public static final Parcelable.Creator<MultiDetectorSettings> CREATOR = new Parcelable.Creator<MultiDetectorSettings>() {
        @Override
        public MultiDetectorSettings createFromParcel(Parcel source) {
            return new MultiDetectorSettings(source);
        }

        @Override
        public MultiDetectorSettings[] newArray(int size) {
            return new MultiDetectorSettings[size];
        }
    };

    /**
     *                  ------ NATIVE METHODS ------
     */
    private static native long nativeConstruct();


    private static native void nativeSetSettingsArray(long context, long[] settingsArray);

    /**
     * Native method for setting allowing multiple detector results
     *
     * @param nativeContext
     *          Native context
     * @param value
     *          to set
     */
    private static native void nativeSetAllowMultipleDetectorResults(long nativeContext, boolean value);
}
