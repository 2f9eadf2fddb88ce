package com.calvofen.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's meta-data from its manifest.
 */
public class AndroidManifest {
    private AndroidManifest() {
    }

    /**
     * Returns the value as text (a "true" meta-data gives "true"), or the default when the key is
     * absent or the package can not be read.
     */
    public static String readMetadata(Context context, String key, String defaultValue) {
        try {
            // GET_META_DATA is required, or metaData stays null and every key gives the default.
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Bundle.get returns the typed value, so numbers and booleans are turned into text.
            Object value = null == metaData ? null : metaData.get(key);
            return null == value ? defaultValue : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }
}
