package com.microblink.detectors.document;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.secured.NativeLibraryLoader;

/**
 * A document that the {@link DocumentDetectorSettings document detector} looks for.
 */
public class DocumentSpecification implements Parcelable {

    /**
     * Handle of the native document specification
     */
    long nativeContext;

    public DocumentSpecification() {
        // The library must be loaded before nativeConstruct runs.
        NativeLibraryLoader.ensureLoaded();
        nativeContext = nativeConstruct();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A specification holds no values of its own, so nothing is written.
    }

    public static final Parcelable.Creator<DocumentSpecification> CREATOR = new Parcelable.Creator<DocumentSpecification>() {
        @Override
        public DocumentSpecification createFromParcel(Parcel in) {
            // Nothing was parcelled, so a fresh native specification is what this returns.
            return new DocumentSpecification();
        }

        @Override
        public DocumentSpecification[] newArray(int size) {
            return new DocumentSpecification[size];
        }
    };

    private static native long nativeConstruct();
}
