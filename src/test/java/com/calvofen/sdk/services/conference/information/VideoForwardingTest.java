/*
 * Checks that VideoForwarding reports video as possible only for participants whose id is in its
 * videoParticipants list.
 */
package com.calvofen.sdk.services.conference.information;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.Participant;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoForwardingTest {

    @Test
    public void videoIsPossibleOnlyForForwardedParticipants() {
        VideoForwarding forwarding = new VideoForwarding();
        // Arrays.asList accepts null elements, so the list can hold a null entry next to a real
        // id.
        forwarding.videoParticipants = Arrays.asList(null, "user-1");

        assertTrue(forwarding.isVideoPossiblyEnabled(new Participant("user-1", new ParticipantInfo())));
        assertFalse(forwarding.isVideoPossiblyEnabled(new Participant("user-2", new ParticipantInfo())));
        // a participant without an id is looked up as "" and never matches the null entry
        assertFalse(forwarding.isVideoPossiblyEnabled(new Participant(new ParticipantInfo())));
    }
}
