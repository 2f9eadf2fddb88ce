/*
 * Relays chat messages in both directions. Incoming MessageReceived events are mapped to an
 * internal message, matched to a participant through the conference service and re-posted on the
 * default EventBus as a ChatMessageEvent. sendMessage wraps an outgoing message together with the
 * local participant as JSON and sends it through the command service.
 */
package com.calvofen.sdk.services;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.sdk.MessageReceived;
import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ChatMessage;
import com.calvofen.sdk.services.chat.ChatMessageEvent;
import com.calvofen.sdk.services.chat.InternalChatMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ChatService extends AbstractCalvofenService {

    public ChatService(SdkEnvironmentHolder holder) {
        super(holder);

    }

    /**
     * Nothing is posted when the mapping yields null or the conference service is missing; the
     * participant from findParticipantById is passed on exactly as returned.
     */
    @Subscribe
    public void onEvent(MessageReceived messageReceived) {
        InternalChatMessage message = EventsFactory.mapping(messageReceived.message, InternalChatMessage.class);

        ConferenceService conferenceService = CalvofenSDK.conference();

        if (null != conferenceService && null != message) {

            Participant participant = conferenceService.findParticipantById(message.ownerId);

            EventBus.getDefault()
                    .post(new ChatMessageEvent(participant, new ChatMessage(message)));
        }
    }

    /**
     * Rejects with IllegalStateException when the session or command service is missing or when
     * JSON serialization returns null; otherwise it returns the command service's promise for the
     * conference's id.
     */
    public Promise<Boolean> sendMessage(Conference conference, ChatMessage message) {
        SessionService sessionService = CalvofenSDK.session();
        CommandService commandService = CalvofenSDK.command();

        if (null != sessionService && null != commandService) {
            Participant participant = new Participant(sessionService.getParticipantId(), sessionService.getParticipantInfo());

            String messageAsJson = EventsFactory.getJson(new InternalChatMessage("Chat_Message", participant, message));

            if (null != messageAsJson) {
                return commandService.send(conference.getId(),messageAsJson);
            }
        }
        return Promise.reject(new IllegalStateException("The sdk is not initialized"));
    }
}
