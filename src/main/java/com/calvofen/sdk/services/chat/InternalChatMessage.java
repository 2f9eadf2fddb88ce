package com.calvofen.sdk.services.chat;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ChatMessage;

/**
 * A chat message as it travels in a conference: its kind, the sender's id and the text.
 */
public class InternalChatMessage {
    public String type;
    public String ownerId;
    public String content;

    /**
     * Jackson uses this empty constructor and then fills the public fields from the JSON.
     */
    public InternalChatMessage() {
    }

    /**
     * Only the sender's id and the message's content are taken; sender and message must not be
     * null.
     */
    public InternalChatMessage(String type, Participant sender, ChatMessage message) {
        this.type = type;
        this.ownerId = sender.getId();
        this.content = message.content;
    }

    /**
     * A property a chat message does not have: the text is no chat message and its mapping fails.
     */
    @JsonAnySetter
    void unknownProperty(String name, Object value) {
        throw new IllegalArgumentException("Not a chat message: " + name);
    }
}
