package com.microblink.secured;

/**
 * Loads the recognition engine's native library, once per process. Every class with native
 * methods calls it before its first native call.
 */
public final class NativeLibraryLoader {

    /**
     * Name of the library as System.loadLibrary takes it: libRecognitionEngine.so.
     */
    private static final String LIBRARY_NAME = "RecognitionEngine";

    /**
     * Read and written only under the class lock, in loadLibrary.
     */
    private static boolean loaded = false;

    private NativeLibraryLoader() {
    }

    /**
     * Loads the native library unless it is already loaded.
     */
    public static synchronized void loadLibrary() {
        if (!loaded) {
            // If loading throws, loaded stays false and the next call tries again.
            System.loadLibrary(LIBRARY_NAME);
            loaded = true;
        }
    }

    /**
     * Makes sure the native library is loaded; the same as {@link #loadLibrary()}.
     */
    public static void ensureLoaded() {
        loadLibrary();
    }
}
