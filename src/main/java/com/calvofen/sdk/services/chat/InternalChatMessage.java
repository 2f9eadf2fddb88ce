package com.calvofen.sdk.services.chat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ChatMessage;

/**
 * A chat message as it travels in a conference: its kind, the sender's id and the text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InternalChatMessage {
    public String type;
    public String ownerId;
    public String content;

    public InternalChatMessage() {
    }

    public InternalChatMessage(String type, Participant sender, ChatMessage message) {
        this.type = type;
        this.ownerId = sender.getId();
        this.content = message.content;
    }
}
