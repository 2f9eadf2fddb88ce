package com.microblink.recognizers.blinkinput;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.segment.SegmentRecognizerSettings;

/**
 * Describes BlinkInput recognition settings.
 */
public class BlinkInputRecognizerSettings extends SegmentRecognizerSettings {

    /**
     * Constructs BlinkInputRecognizerSettings with default settings.
     */
    public BlinkInputRecognizerSettings() {
        // The native handle must exist before any setter runs, since superclass settings are
        // applied through nativeHandle.
        nativeHandle = nativeConstruct();
    }

    /**
     * Called from CREATOR only.
     *
     * @param parcel A Parcel object to read the BlinkInputRecognizerSettings from.
     */
    private BlinkInputRecognizerSettings(Parcel parcel) {
        // The native object is created first because initFromParcel writes the parcelled values
        // into it; reversing these two lines would leave nothing to write into.
        nativeHandle = nativeConstruct();
        super.initFromParcel(parcel);
    }

    private static native long nativeConstruct();

    public static final Parcelable.Creator<BlinkInputRecognizerSettings> CREATOR = new Parcelable.Creator<BlinkInputRecognizerSettings>() {
        public BlinkInputRecognizerSettings createFromParcel(Parcel in) {
            return new BlinkInputRecognizerSettings(in);
        }

        public BlinkInputRecognizerSettings[] newArray(int size) {
            return new BlinkInputRecognizerSettings[size];
        }
    };
}
