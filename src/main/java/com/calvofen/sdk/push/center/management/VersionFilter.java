package com.calvofen.sdk.push.center.management;

/**
 * Given by the app for a notification mode: the mode is not used on a device it filters.
 */
public interface VersionFilter {
    /**
     * Returning true means the mode is not used on that device.
     */
    boolean mustFilter(String manufacturer, int sdkInt);
}
