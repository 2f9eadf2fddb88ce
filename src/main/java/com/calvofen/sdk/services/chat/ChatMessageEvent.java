package com.calvofen.sdk.services.chat;

import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ChatMessage;

/**
 * A chat message received in the conference; the sender is null when the conference does not
 * know it.
 */
public class ChatMessageEvent {
    public final Participant participant;
    public final ChatMessage message;

    /**
     * The fields are final and public, so listeners read them directly and cannot reassign them.
     */
    public ChatMessageEvent(Participant participant, ChatMessage message) {
        this.participant = participant;
        this.message = message;
    }
}
