/*
 * Static checks made before work starts. notNull throws IllegalArgumentException naming the
 * argument. The permission checks ask the context whether the current process and user hold the
 * microphone or camera permission, and return true only when it is granted.
 */
package com.calvofen.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class Validate {
    private Validate() {
    }

    public static void notNull(Object object, String name) {
        if (null == object) throw new IllegalArgumentException(name + " must not be null");
    }

    public static boolean hasMicrophonePermissions(Context context) {
        return hasPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasCameraPermissions(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    private static boolean hasPermission(Context context, String permission) {
        return PackageManager.PERMISSION_GRANTED == context.checkPermission(permission,
                android.os.Process.myPid(), android.os.Process.myUid());
    }
}
