package com.zalsalin.voice.devicemanagement.utils;

import com.zalsalin.voice.devicemanagement.devices.AudioDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public final class Utils {

    private Utils() {
    }

    /**
     * Returns a new, empty and modifiable list.
     */
    public static <T> List<T> emptyList() {
        // A fresh list on each call, unlike Collections.emptyList, so callers may add to it.
        return new ArrayList<>();
    }

    /**
     * Copies the list and each device in it; null gives null.
     */
    public static List<AudioDeviceInfo> deepCopy(List<AudioDeviceInfo> devices) {
        if (devices == null) {
            return null;
        }
        List<AudioDeviceInfo> copy = new ArrayList<>(devices.size());
        for (AudioDeviceInfo device : devices) {
            // Null entries stay null, so sizes and positions match the input.
            copy.add(device != null ? device.copy() : null);
        }
        return copy;
    }
}
