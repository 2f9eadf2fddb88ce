package com.microblink.recognizers.blinkocr.parser;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.secured.NativeLibraryLoader;

public abstract class OcrParserSettings implements Parcelable {

    protected long nativeContext = 0; // holds pointer to native OcrParserSettings object

    protected OcrParserSettings() {
        // Native methods below need the library loaded before any subclass creates its native
        // object.
        NativeLibraryLoader.ensureLoaded();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Zero means no native object was ever attached, so there is nothing to destroy.
        if (nativeContext != 0) {
            nativeDestruct(nativeContext);
        }
    }

    public long getNativeContext() {
        return nativeContext;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the required flag is parcelled, as 1 or 0; priority is not written.
        dest.writeByte((nativeIsRequired(nativeContext)) ? (byte) 1 : (byte) 0);
    }

    /**
     * Restores only the required flag, matching writeToParcel's single byte; nativeContext must
     * already be set by the subclass before this is called, since it is passed straight to native
     * code.
     */
    protected final void readFromParcel(Parcel in) {
        nativeSetRequired(nativeContext, in.readByte() == (byte) 1);
    }

    /**
     * Set whether a parser is required.
     *
     * @param isRequired true if a parser is required, false otherwise
     */
    public void setRequired(boolean isRequired) {
        nativeSetRequired(nativeContext, isRequired);
    }

    /**
     * @return true if parser is required, false otherwise
     */
    public boolean isRequired() {
        return nativeIsRequired(nativeContext);
    }

    /**
     * @return priority of this parser
     */
    public int getPriority() {
        return nativeGetPriority(nativeContext);
    }

    private static native void nativeDestruct(long nativeContext);

    private static native boolean nativeIsRequired(long nativeContext);

    private static native void nativeSetRequired(long nativeContext, boolean isRequired);

    private static native int nativeGetPriority(long nativeContext);
}
