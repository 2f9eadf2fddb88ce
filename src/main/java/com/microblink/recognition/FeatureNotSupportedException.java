package com.microblink.recognition;

/**
 * Thrown when recognition is not supported on this device.
 */
public class FeatureNotSupportedException extends Exception {
}
