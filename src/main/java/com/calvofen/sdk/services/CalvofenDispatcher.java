package com.calvofen.sdk.services;

import android.util.Log;

import com.calvofen.sdk.events.sdk.MessageReceived;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.factories.EventsFactory;
import com.calvofen.sdk.json.ConferenceMessageReceived;
import com.calvofen.sdk.json.Event;
import com.calvofen.sdk.network.websocket.CalvofenWebSocket;
import com.calvofen.sdk.services.authenticate.WebSocketState;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns what the session's websocket reports into events on the SDK's bus: its states as
 * SocketStateChangeEvent, each text frame as the com.calvofen.sdk.json.Event its "type" names; a
 * message sent to the conference as MessageReceived.
 */
public class CalvofenDispatcher {
    private static final String TAG = CalvofenDispatcher.class.getSimpleName();

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private CalvofenDispatcher() {
    }

    public static void dispatch(WebSocketState state) {
        EventBus.getDefault().post(new SocketStateChangeEvent(state));
    }

    /**
     * A frame that is not a known event, and an error, are only logged.
     */
    public static void dispatch(String type, String payload) {
        // Only SOCKET_MESSAGE frames carry an event payload; every other frame type is logged and
        // dropped.
        if (!CalvofenWebSocket.SOCKET_MESSAGE.equals(type)) {
            Log.d(TAG, "dispatch: " + type + " " + payload);
            return;
        }

        Event event = EventsFactory.mapping(payload, Event.class);
        // This check comes before the generic post, so a conference message reaches subscribers as
        // MessageReceived rather than as the raw event.
        if (event instanceof ConferenceMessageReceived) {
            EventBus.getDefault().post(new MessageReceived(((ConferenceMessageReceived) event).message));
        } else if (null != event) {
            EventBus.getDefault().post(event);
        } else {
            // A payload that maps to no event gives null here and is dropped.
            Log.d(TAG, "dispatch: unknown frame " + payload);
        }
    }
}
