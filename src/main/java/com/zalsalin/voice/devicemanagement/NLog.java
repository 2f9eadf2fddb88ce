package com.zalsalin.voice.devicemanagement;

import android.util.Log;

/**
 * The log of the device management classes: each level goes to the Android log under the given tag.
 */
public class NLog {

    /**
     * Each method passes the tag and message straight to android.util.Log, with no filtering.
     */
    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
    }
}
