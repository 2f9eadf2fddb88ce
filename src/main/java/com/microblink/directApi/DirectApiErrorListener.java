package com.microblink.directApi;

/**
 * Receives the errors that keep the {@link Recognizer} from initializing.
 */
public interface DirectApiErrorListener {

    /**
     * Called on the thread that called initialize, before initialize returns.
     */
    void onRecognizerError(Throwable throwable);
}
