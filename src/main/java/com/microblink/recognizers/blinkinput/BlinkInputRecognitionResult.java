/*
 * A result type that adds no state of its own. Each constructor passes its arguments straight to
 * the superclass, and CREATOR rebuilds instances from a Parcel through the protected Parcel
 * constructor.
 */
package com.microblink.recognizers.blinkinput;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.blinkocr.BlinkOCRRecognitionResult;

/**
 * Result of BlinkInput recognition.
 */
public class BlinkInputRecognitionResult extends BlinkOCRRecognitionResult {

    public BlinkInputRecognitionResult(long nativeContext, boolean typeNotParsed, boolean typeParsed) {
        super(nativeContext, typeNotParsed, typeParsed);
    }

    protected BlinkInputRecognitionResult(Parcel parcel) {
        super(parcel);
    }

    public BlinkInputRecognitionResult(Bundle savedInstanceState) {
        super(savedInstanceState);
    }

    /**
     * Android's Parcelable machinery looks up this static field by name. Without it, an instance
     * written to a Parcel could not be read back as this subclass.
     */
    public static final Parcelable.Creator<BlinkInputRecognitionResult> CREATOR = new Parcelable.Creator<BlinkInputRecognitionResult>() {
        public BlinkInputRecognitionResult createFromParcel(Parcel in) {
            return new BlinkInputRecognitionResult(in);
        }

        public BlinkInputRecognitionResult[] newArray(int size) {
            return new BlinkInputRecognitionResult[size];
        }
    };
}
