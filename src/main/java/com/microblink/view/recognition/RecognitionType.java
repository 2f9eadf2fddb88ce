package com.microblink.view.recognition;

/**
 * Outcome of a recognition, given with its results.
 */
public enum RecognitionType {
    /**
     * At least one recognizer recognised something
     */
    SUCCESSFUL,

    /**
     * Nothing was recognised
     */
    UNSUCCESSFUL
}
