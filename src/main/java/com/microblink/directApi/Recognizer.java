package com.microblink.directApi;

import android.content.Context;

import com.microblink.image.Image;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.secured.NativeLibraryLoader;
import com.microblink.view.recognition.RecognitionType;
import com.microblink.view.recognition.ScanResultListener;

/**
 * Recognises still images with the recognizers of a {@link RecognitionSettings}. One instance
 * serves the whole process. It needs a licence key that the recognition engine accepts: without
 * one it cannot be initialized and recognises nothing.
 */
public final class Recognizer {

    private enum State {
        /** Not initialized, or terminated */
        OFFLINE,
        /** Initialized, ready to recognise */
        READY
    }

    /**
     * Read and set only under the class lock, in getSingletonInstance.
     */
    private static Recognizer singleton;

    private State state = State.OFFLINE;

    /**
     * Holds the result of the latest setLicenseKey. A rejected key clears an earlier accepted one.
     */
    private boolean licensed = false;

    private Recognizer() {
        // Loads the library before any nativeVerifyLicenceKey call.
        NativeLibraryLoader.loadLibrary();
    }

    /**
     * @return the recognizer of this process
     */
    public static synchronized Recognizer getSingletonInstance() {
        if (singleton == null) {
            singleton = new Recognizer();
        }
        return singleton;
    }

    /**
     * Hands the licence key to the recognition engine, which checks it.
     *
     * @throws InvalidLicenceKeyException if the engine does not accept the key for the licensee
     */
    public synchronized void setLicenseKey(String licenseKey, String licensee) throws InvalidLicenceKeyException {
        // Assigned before the check, so a rejected key leaves the recognizer unlicensed even if an
        // earlier key was accepted.
        licensed = nativeVerifyLicenceKey(licenseKey, licensee);
        if (!licensed) {
            throw new InvalidLicenceKeyException("The licence key is not valid for licensee " + licensee);
        }
    }

    /**
     * Prepares the recognizers of the settings. Without an accepted licence key the recognizer
     * stays offline and the error listener is told why.
     *
     * @throws IllegalStateException if the recognizer is already initialized
     */
    public synchronized void initialize(Context context, RecognitionSettings recognitionSettings, DirectApiErrorListener errorListener) {
        // A second initialize needs terminate first.
        if (state != State.OFFLINE) {
            throw new IllegalStateException("Recognizer is already initialized, call terminate() first");
        }
        // The error goes to the listener, not to the caller. The state stays OFFLINE, so
        // recognizeImage will throw.
        if (!licensed) {
            errorListener.onRecognizerError(new InvalidLicenceKeyException("No valid licence key has been set"));
            return;
        }
        // The context and settings are not kept.
        state = State.READY;
    }

    /**
     * Recognises the image and gives the results to the listener.
     *
     * @throws IllegalStateException if the recognizer is not initialized
     */
    public synchronized void recognizeImage(Image image, ScanResultListener listener) {
        // Reached after terminate, or after an initialize that ran without a licence.
        if (state != State.READY) {
            throw new IllegalStateException("Recognizer is not initialized");
        }
        // The recognition engine of this build recognises nothing.
        listener.onScanningDone(new RecognitionResults(new BaseRecognitionResult[0], RecognitionType.UNSUCCESSFUL));
    }

    /**
     * Cancels the recognition in progress. Recognition runs within recognizeImage, so none is
     * left in progress when this can be called.
     */
    public void cancel() {
    }

    /**
     * Releases the recognizers; the recognizer must be initialized again before the next image.
     */
    public synchronized void terminate() {
        // Allowed in any state. The licence is kept, so initialize can follow without setting the
        // key again.
        state = State.OFFLINE;
    }

    private static native boolean nativeVerifyLicenceKey(String licenseKey, String licensee);
}
