package com.calvofen.sdk.services.conference.information;

import android.util.Log;

import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.utils.Map;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class holds the state parameters linked to the video forwarding strategy
 */
public class VideoForwarding {

    private static final String TAG = VideoForwarding.class.getSimpleName();

    // how many video do we listen to in default video forwarding strategy
    public static final int maxDefaultVideoForwarding = 4;
    public Integer maxVideoForwarding = maxDefaultVideoForwarding;

    /**
     * Ids of participants whose video may be forwarded.
     */
    public List<String> videoParticipants = new ArrayList<>();

    public boolean isVideoPossiblyEnabled(Participant participant) {
        // A participant without an id is looked up as an empty string.
        return isVideoPossiblyEnabled(Opt.of(participant.getId()).or(""));
    }

    public boolean isVideoPossiblyEnabled(String participantId) {
        // Null items in the list are skipped, so a null id never matches.
        boolean result = null != Map.find(videoParticipants, item -> null != item && item.equals(participantId));
        Log.d(TAG, "isVideoPossiblyEnabled: " + participantId + " " + result + " " + Arrays.toString(videoParticipants.toArray()) + " " + this);
        return result;
    }
}
