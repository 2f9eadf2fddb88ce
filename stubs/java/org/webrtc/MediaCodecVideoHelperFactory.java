/*
 * Stand-in for WebRTC's org.webrtc Android API (the fork the SDK was built on), whose native engine
 * does not load here. Only the members the SDK calls; plain, with no media of its own.
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;

/**
 * The fork's helper that lists the device's video codecs.
 */
public class MediaCodecVideoHelperFactory {
    private MediaCodecVideoHelperFactory() {
    }

    /**
     * The device's codecs that handle at least one video type.
     */
    public static ArrayList<MediaCodecInfo> getCodecs() {
        ArrayList<MediaCodecInfo> codecs = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            for (String type : info.getSupportedTypes()) {
                if (type.startsWith("video/")) {
                    codecs.add(info);
                    break;
                }
            }
        }
        return codecs;
    }
}
