/*
 * Holds only the text; the second constructor takes the content field of an InternalChatMessage.
 */
package com.calvofen.sdk.models.v2;

import com.calvofen.sdk.services.chat.InternalChatMessage;

/**
 * A chat message's text.
 */
public class ChatMessage {
    public final String content;

    public ChatMessage(String content) {
        this.content = content;
    }

    public ChatMessage(InternalChatMessage message) {
        this(message.content);
    }
}
