package com.microblink.detectors;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.secured.NativeLibraryLoader;

/**
 * Base class of the settings of every detector. The settings live in a native object whose handle
 * subclasses keep in {@link #nativeContext}.
 */
public abstract class DetectorSettings implements Parcelable {

    /**
     * Handle of the native settings object, set by the subclass constructors.
     */
    protected long nativeContext;

    protected DetectorSettings() {
        // Subclass constructors call native code right after this, so the library is loaded here.
        NativeLibraryLoader.ensureLoaded();
    }

    /**
     * @return handle of the native settings object
     */
    public long getNativeContext() {
        // Zero until a subclass constructor stores the handle.
        return nativeContext;
    }

    /**
     * Writes nothing: each subclass writes all of its state, and its Parcel constructor reads no
     * data of this class.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
