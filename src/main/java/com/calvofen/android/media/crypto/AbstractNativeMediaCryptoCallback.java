package com.calvofen.android.media.crypto;

/**
 * The end-to-end media crypto delegate handed to the native media engine, which calls it on the
 * media it sends and receives. The application extends it.
 */
public abstract class AbstractNativeMediaCryptoCallback {
}
