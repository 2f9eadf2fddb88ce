package com.microblink.recognizers.settings;

import android.os.Parcelable;

import com.microblink.secured.NativeLibraryLoader;

/**
 * Base class of the settings of every recognizer. The settings live in a native object whose
 * handle subclasses keep in {@link #nativeHandle}.
 */
public abstract class RecognizerSettings implements Parcelable {

    /**
     * Handle of the native settings object, set by the subclass constructors.
     */
    protected long nativeHandle;

    /**
     * Kept in Java only; setEnabled makes no native call.
     */
    private boolean enabled = true;

    protected RecognizerSettings() {
        // Subclass constructors call native code right after this, so the library is loaded here.
        NativeLibraryLoader.ensureLoaded();
    }

    /**
     * @return handle of the native settings object
     */
    public long getNativeContext() {
        // Zero until a subclass constructor stores the handle.
        return nativeHandle;
    }

    /**
     * @return true if the recognizer needs a camera with autofocus
     */
    public boolean requiresAutofocus() {
        // False unless a subclass overrides it.
        return false;
    }

    /**
     * @return true if the recognizer works only in landscape mode
     */
    public boolean requiresLandscapeMode() {
        // False unless a subclass overrides it.
        return false;
    }

    /**
     * Enables or disables the recognizer; a disabled recognizer is skipped. Enabled by default.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return true if the recognizer is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
