/*
 * Tests how EventsFactory decodes JSON into event classes. TYPES pairs each wire "type" string
 * with the class it must decode to; for some of them the class name differs from the type, such as
 * FileSharedEvent decoding to FileAddedEvent. For each pair the test decodes a minimal event
 * carrying an extra unknown field, checks its class and type, and then encodes it back with
 * getJson and decodes it again. After the table loop, a few events check that nested objects,
 * snake_case keys and arrays land in the right fields.
 */
package com.calvofen.sdk.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvofen.sdk.events.sdk.QualityIndicators;
import com.calvofen.sdk.events.success.SubscribedConferenceUpdatedEvent;
import com.calvofen.sdk.events.v3.ActiveSpeakerChangeEvent;
import com.calvofen.sdk.events.v3.DvcsMetricEvent;
import com.calvofen.sdk.events.v3.VideoForwardedChangedEvent;
import com.calvofen.sdk.events.websocket.RenegociationEndedEvent;
import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.services.notification.internal.WebSocketConferenceCreated;
import com.calvofen.sdk.services.notification.internal.WebSocketConferenceEnded;
import com.calvofen.sdk.services.notification.internal.WebSocketParticipantJoined;
import com.calvofen.sdk.services.notification.internal.WebSocketParticipantLeft;
import com.calvofen.sdk.services.notification.internal.WebsocketConferenceStatusNotificationEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventDecodingTest {

    /**
     * Each row is {wire type string, expected class}. Adding an event type means adding its row
     * here, or the loop below will not cover it.
     */
    private static final Object[][] TYPES = {
            {"OfferCreated", OfferCreated.class}, {"QualityUpdated", QualityUpdated.class},
            {"QualityIndicators", QualityIndicators.class},
            {"ConferenceMessageReceived", ConferenceMessageReceived.class},
            {"BroadcastEvent", BroadcastEvent.class}, {"ConferenceDestroyedPush", ConferenceDestroyedPush.class},
            {"ParticipantUpdated", ParticipantUpdated.class},
            {"OwnConferenceCreatedEvent", OwnConferenceCreated.class}, {"UserLogoutEvent", UserLogoutEvent.class},
            {"OwnExternalInvitationsSentEvent", OwnExternalInvitationSentEvent.class},
            {"ProfileUpdatedEvent", ProfileUpdatedEvent.class}, {"OwnContactRemovedEvent", OwnContactRemovedEvent.class},
            {"FileDeletedEvent", FileDeletedEvent.class}, {"FileSharedEvent", FileAddedEvent.class},
            {"InvitationReceivedEvent", InvitationReceivedEvent.class}, {"TypingDetection", TypingDetection.class},
            {"RecordingStatusUpdated", RecordingStatusUpdatedEvent.class},
            {"FilePresentationUpdated", FilePresentationUpdated.class},
            {"FilePresentationStarted", FilePresentationStarted.class},
            {"FilePresentationStopped", FilePresentationStopped.class},
            {"OwnUserInvitedEvent", OwnUserInvited.class}, {"UserInvited", UserInvited.class},
            {"UpdateToken", UpdateTokenEvent.class}, {"ConferenceEndedEvent", ConferenceEnded.class},
            {"ParticipantSwitched", ParticipantSwitched.class}, {"ParticipantAdded", ParticipantAdded.class},
            {"ParticipantKicked", ParticipantKicked.class},
            {"OwnParticipantSwitched", OwnConferenceParticipantSwitch.class},
            {"FileConvertedEvent", FileConverted.class},
            {"PeerConnectionStatusUpdatedEvent", PeerConnectionStatusUpdated.class},
            {"SdkConferenceCreated", SdkConferenceCreated.class}, {"SdkConferenceEnded", SdkConferenceEnded.class},
            {"ConferenceStats", ConferenceStats.class},
            {"ConferenceStatusNotification", WebsocketConferenceStatusNotificationEvent.class},
            {"ConferenceStatusUpdated", SubscribedConferenceUpdatedEvent.class},
            {"RenegociationEnded", RenegociationEndedEvent.class},
            {"VideoPresentationStarted", VideoPresentationStarted.class},
            {"VideoPresentationStopped", VideoPresentationStopped.class},
            {"VideoPresentationPlay", VideoPresentationPlay.class},
            {"VideoPresentationPause", VideoPresentationPaused.class},
            {"VideoPresentationSeek", VideoPresentationSeek.class},
            {"ConferenceEndedNotification", WebSocketConferenceEnded.class},
            {"ConferenceCreatedNotification", WebSocketConferenceCreated.class},
            {"ParticipantJoinedNotification", WebSocketParticipantJoined.class},
            {"ParticipantLeftNotification", WebSocketParticipantLeft.class},
            {"ActiveSpeakerChangeEvent", ActiveSpeakerChangeEvent.class},
            {"DvcsMetricEvent", DvcsMetricEvent.class},
            {"VideoForwardedChanged", VideoForwardedChangedEvent.class},
    };

    /**
     * Decodes to the base Event type; EventsFactory picks the subclass from the "type" field.
     */
    private static Event decode(String json) {
        return EventsFactory.mapping(json, Event.class);
    }

    @Test
    public void decodesEachEventTypeIntoItsClass() {
        for (Object[] type : TYPES) {
            // The unknownField entry checks that a field the class does not declare is ignored,
            // not an error.
            Event event = decode("{\"type\":\"" + type[0] + "\",\"unknownField\":1}");
            assertEquals(type[1], event.getClass());
            // getType returns the wire string, not the class name, as in "FileSharedEvent" for
            // FileAddedEvent.
            assertEquals(type[0], event.getType());
            // written back with its type, it decodes to the same class
            assertEquals(type[1], decode(EventsFactory.getJson(event)).getClass());
        }
        // A type with no mapping decodes to null and does not throw.
        assertNull(decode("{\"type\":\"NoSuchEvent\"}"));

        InvitationReceivedEvent invitation = (InvitationReceivedEvent) decode("{\"type\":\"InvitationReceivedEvent\","
                + "\"conferenceInfo\":{\"conferenceId\":\"conf-1\"},"
                + "\"inviter\":{\"userId\":\"user-1\",\"nickName\":\"Ann\",\"externalId\":\"ext-1\"}}");
        // The conference id comes from the nested conferenceInfo.conferenceId and the inviter's id
        // from inviter.userId.
        assertEquals("conf-1", invitation.id());
        assertEquals("user-1", invitation.getInviter().getId());

        SubscribedConferenceUpdatedEvent status = (SubscribedConferenceUpdatedEvent) decode(
                "{\"type\":\"ConferenceStatusUpdated\",\"conferenceAlias\":\"alias\",\"participants\":"
                        + "[{\"userId\":\"user-2\",\"status\":\"IN_PROGRESS\",\"metadata\":{\"externalName\":\"Bob\"}}]}");
        // Each entry of the participants array is read through asParticipants, with its userId
        // kept as given.
        assertEquals("user-2", status.asParticipants().get(0).getUserId());

        ParticipantUpdated updated = (ParticipantUpdated) decode(
                "{\"type\":\"ParticipantUpdated\",\"conference_id\":\"conf-1\",\"user_id\":\"user-1\",\"audio\":true}");
        // Snake_case keys are decoded: user_id ends up in participantId and audio: true makes
        // isAudio() true.
        assertEquals("user-1", updated.participantId);
        assertEquals(true, updated.isAudio());
        assertEquals("conf-1", ((ConferenceStats) decode("{\"type\":\"ConferenceStats\",\"conference_id\":\"conf-1\"}"))
                .getConference_id());
        // The videoForwardedId array decodes into a list with its order kept: ["a","b"] gives
        // List.of("a", "b").
        assertEquals(List.of("a", "b"), ((VideoForwardedChangedEvent) decode(
                "{\"type\":\"VideoForwardedChanged\",\"conferenceId\":\"conf-1\",\"videoForwardedId\":[\"a\",\"b\"]}"))
                .videoForwardedId);
    }
}
