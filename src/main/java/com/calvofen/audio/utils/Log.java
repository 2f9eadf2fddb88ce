package com.calvofen.audio.utils;

/**
 * Debug log of the audio layer, written to Android's log.
 */
public class Log {

    /**
     * Passes straight through to android.util.Log.d with the same tag and message.
     */
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
