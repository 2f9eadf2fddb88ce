/*
 * Splits a peer id of the form index_type_id into its parts and picks the stream type from the
 * index. Any other id is kept whole and described by the stream type passed in.
 */
package com.calvofen.sdk.utils;

import com.calvofen.android.media.stream.MediaStreamType;

/**
 * Calculate the streamType matching this peer id.
 */
public class PeerInformation {
    public String peerId;
    public MediaStreamType calculatedMediaStreamType;
    public String index = "0";
    public String type = "camera";

    public PeerInformation(String peerId, MediaStreamType originMediaStreamType) {
        // Example: "1_screenshare_abc" gives index "1", type "screenshare", peerId "abc" and
        // TYPES[1], ScreenShare. An id with more or fewer than two underscores goes to the else
        // branch.
        String[] information = peerId.split("_");

        if (3 == information.length) {
            this.index = information[0];
            this.type = information[1];
            this.peerId = information[2];

            calculatedMediaStreamType = from(index);
        } else {
            // Here index and type come from the given type's ordinal and lowercased name.
            index = Integer.toString(originMediaStreamType.ordinal());
            type = originMediaStreamType.name().toLowerCase();
            this.peerId = peerId;
            calculatedMediaStreamType = originMediaStreamType;
        }
    }

    /**
     * The index read from the peer id is a position in this array.
     */
    private static final MediaStreamType[] TYPES = new MediaStreamType[]{
            MediaStreamType.Camera
            , MediaStreamType.ScreenShare
            , MediaStreamType.Custom1
            , MediaStreamType.Custom2
            , MediaStreamType.Custom3
            , MediaStreamType.Custom4
            , MediaStreamType.Custom5
            , MediaStreamType.Custom6
            , MediaStreamType.Custom7
            , MediaStreamType.Custom8
    };

    private MediaStreamType from(String index) {
        int i = 0;
        // An unparsable index leaves i at 0, and an index outside 0 to 9 also falls back to
        // Camera; for example, "12" gives Camera.
        try {
            i = Integer.parseInt(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (i >= 0 && i < TYPES.length) {
            return TYPES[i];
        }

        return TYPES[0];
    }
}
