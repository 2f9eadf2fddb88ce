package com.microblink.recognizers.blinkocr.engine;

import android.os.Parcelable;

/**
 * Base class of the options of an OCR engine. The options live in a native object whose handle
 * subclasses keep in {@link #nativeContext}.
 */
public abstract class AbstractOCREngineOptions implements Parcelable {

    /**
     * Handle of the native options object, set by the subclass constructors.
     */
    protected long nativeContext;

    /**
     * @return handle of the native options object
     */
    public long getNativeContext() {
        // Zero until a subclass constructor stores the handle.
        return nativeContext;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
