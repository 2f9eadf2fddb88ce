/*
 * Base type for JSON events. Jackson reads the type property of an incoming object, looks that
 * name up in the subtype table and builds the matching class. When a registered subclass is
 * serialized, its name is written back into type. Each subclass supplies getType, which is
 * excluded from JSON. By default Jackson fails on a type name missing from the table, so a new
 * incoming event needs both its class and an entry here.
 */
package com.calvofen.sdk.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.calvofen.sdk.events.sdk.QualityIndicators;
import com.calvofen.sdk.events.success.SubscribedConferenceUpdatedEvent;
import com.calvofen.sdk.events.v3.ActiveSpeakerChangeEvent;
import com.calvofen.sdk.events.v3.DvcsMetricEvent;
import com.calvofen.sdk.events.v3.VideoForwardedChangedEvent;
import com.calvofen.sdk.events.websocket.RenegociationEndedEvent;
import com.calvofen.sdk.services.notification.internal.WebSocketConferenceCreated;
import com.calvofen.sdk.services.notification.internal.WebSocketConferenceEnded;
import com.calvofen.sdk.services.notification.internal.WebSocketParticipantJoined;
import com.calvofen.sdk.services.notification.internal.WebSocketParticipantLeft;
import com.calvofen.sdk.services.notification.internal.WebsocketConferenceStatusNotificationEvent;

/**
 * Each entry's name is the string expected in the type property, and it need not match the class
 * name: FileSharedEvent builds FileAddedEvent, OwnUserInvitedEvent builds OwnUserInvited and
 * ConferenceEndedEvent builds ConferenceEnded. A name can map to only one class, so names must
 * stay unique across the table, including the websocket notification and v3 entries at the end.
 */
@JsonSubTypes({
        // With NAME ids kept in a PROPERTY called type, a message such as {"type":"OfferCreated",
        // ...} becomes an OfferCreated, and its remaining properties bind to that class's fields.
        @JsonSubTypes.Type(name = "OfferCreated", value = OfferCreated.class),
        @JsonSubTypes.Type(name = "QualityUpdated", value = QualityUpdated.class),
        @JsonSubTypes.Type(name = "QualityIndicators", value = QualityIndicators.class),
        @JsonSubTypes.Type(name = "ConferenceMessageReceived", value = ConferenceMessageReceived.class),
        @JsonSubTypes.Type(name = "BroadcastEvent", value = BroadcastEvent.class),
        @JsonSubTypes.Type(name = "ConferenceDestroyedPush", value = ConferenceDestroyedPush.class),
        @JsonSubTypes.Type(name = "ParticipantUpdated", value = ParticipantUpdated.class),
        @JsonSubTypes.Type(name = "OwnConferenceCreatedEvent", value = OwnConferenceCreated.class),
        @JsonSubTypes.Type(name = "UserLogoutEvent", value = UserLogoutEvent.class),
        @JsonSubTypes.Type(name = "OwnExternalInvitationsSentEvent", value = OwnExternalInvitationSentEvent.class),
        @JsonSubTypes.Type(name = "ProfileUpdatedEvent", value = ProfileUpdatedEvent.class),
        @JsonSubTypes.Type(name = "OwnContactRemovedEvent", value = OwnContactRemovedEvent.class),
        @JsonSubTypes.Type(name = "FileDeletedEvent", value = FileDeletedEvent.class),
        @JsonSubTypes.Type(name = "FileSharedEvent", value = FileAddedEvent.class),
        @JsonSubTypes.Type(name = "InvitationReceivedEvent", value = InvitationReceivedEvent.class),
        @JsonSubTypes.Type(name = "TypingDetection", value = TypingDetection.class),
        @JsonSubTypes.Type(name = "RecordingStatusUpdated", value = RecordingStatusUpdatedEvent.class),
        @JsonSubTypes.Type(name = "FilePresentationUpdated", value = FilePresentationUpdated.class),
        @JsonSubTypes.Type(name = "FilePresentationStarted", value = FilePresentationStarted.class),
        @JsonSubTypes.Type(name = "FilePresentationStopped", value = FilePresentationStopped.class),
        @JsonSubTypes.Type(name = "OwnUserInvitedEvent", value = OwnUserInvited.class),
        @JsonSubTypes.Type(name = "UserInvited", value = UserInvited.class),
        @JsonSubTypes.Type(name = "UpdateToken", value = UpdateTokenEvent.class),
        @JsonSubTypes.Type(name = "ConferenceEndedEvent", value = ConferenceEnded.class),
        @JsonSubTypes.Type(name = "ParticipantSwitched", value = ParticipantSwitched.class),
        @JsonSubTypes.Type(name = "ParticipantAdded", value = ParticipantAdded.class),
        @JsonSubTypes.Type(name = "ParticipantKicked", value = ParticipantKicked.class),
        @JsonSubTypes.Type(name = "OwnParticipantSwitched", value = OwnConferenceParticipantSwitch.class),
        @JsonSubTypes.Type(name = "FileConvertedEvent", value = FileConverted.class),
        @JsonSubTypes.Type(name = "PeerConnectionStatusUpdatedEvent", value = PeerConnectionStatusUpdated.class),
        @JsonSubTypes.Type(name = "SdkConferenceCreated", value = SdkConferenceCreated.class),
        @JsonSubTypes.Type(name = "SdkConferenceEnded", value = SdkConferenceEnded.class),
        @JsonSubTypes.Type(name = "ConferenceStats", value = ConferenceStats.class),
        @JsonSubTypes.Type(name = "ConferenceStatusNotification", value = WebsocketConferenceStatusNotificationEvent.class),
        @JsonSubTypes.Type(name = "ConferenceStatusUpdated", value = SubscribedConferenceUpdatedEvent.class),
        @JsonSubTypes.Type(name = "RenegociationEnded", value = RenegociationEndedEvent.class),
        @JsonSubTypes.Type(name = "VideoPresentationStarted", value = VideoPresentationStarted.class),
        @JsonSubTypes.Type(name = "VideoPresentationStopped", value = VideoPresentationStopped.class),
        @JsonSubTypes.Type(name = "VideoPresentationPlay", value = VideoPresentationPlay.class),
        @JsonSubTypes.Type(name = "VideoPresentationPause", value = VideoPresentationPaused.class),
        @JsonSubTypes.Type(name = "VideoPresentationSeek", value = VideoPresentationSeek.class),

        @JsonSubTypes.Type(name = "ConferenceEndedNotification", value = WebSocketConferenceEnded.class),
        @JsonSubTypes.Type(name = "ConferenceCreatedNotification", value = WebSocketConferenceCreated.class),
        @JsonSubTypes.Type(name = "ParticipantJoinedNotification", value = WebSocketParticipantJoined.class),
        @JsonSubTypes.Type(name = "ParticipantLeftNotification", value = WebSocketParticipantLeft.class),
        @JsonSubTypes.Type(name = "ActiveSpeakerChangeEvent", value = ActiveSpeakerChangeEvent.class),

        @JsonSubTypes.Type(name = "DvcsMetricEvent", value = DvcsMetricEvent.class),

        @JsonSubTypes.Type(name = "VideoForwardedChanged", value = VideoForwardedChangedEvent.class),

})
@JsonTypeInfo(
        include = JsonTypeInfo.As.PROPERTY,
        property = "type",
        use = JsonTypeInfo.Id.NAME)
public abstract class Event implements InterfaceEvent {
    // Holds the string "Event". Being static, Jackson would skip it anyway; JsonIgnore states this
    // explicitly.
    @JsonIgnore
    public static final String TAG = Event.class.getSimpleName();

    // Excluded from JSON as an ordinary property. The type name that is written comes from the
    // subtype registration, not from this method, so each override returns its registered name to
    // keep the two in step.
    @JsonIgnore
    @Override
    public abstract String getType();
}
