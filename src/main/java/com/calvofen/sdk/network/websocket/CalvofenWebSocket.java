/*
 * Owns at most one WebSocketProxy at a time and turns its callbacks into CalvofenDispatcher states
 * and messages plus EventBus expanded-state events. connect() shuts down any existing proxy before
 * building and connecting a new one, and close() dispatches CLOSED and drops the proxy. Acks that
 * cannot be sent are queued and replayed when a SocketStateChangeEvent reports CONNECTED, which
 * happens only if this object is registered with the default EventBus.
 */
package com.calvofen.sdk.network.websocket;

import android.util.Log;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.events.sdk.WebSocketExpandedStateChangeEvent;
import com.calvofen.sdk.json.AckMessage;
import com.calvofen.sdk.services.CalvofenDispatcher;
import com.calvofen.sdk.services.CalvofenHttp;
import com.calvofen.sdk.services.authenticate.WebSocketExpandedState;
import com.calvofen.sdk.services.authenticate.WebSocketState;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;
import com.calvofen.sdk.utils.Opt;

import java.util.ArrayList;

import okhttp3.WebSocket;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Proxy to interact with a websocket.
 */
public class CalvofenWebSocket {
    public static final String SOCKET_MESSAGE = "SOCKET_TEXT";
    public static final String SOCKET_ERROR = "SOCKET_ERROR";
    private static final String TAG = CalvofenWebSocket.class.getSimpleName();
    private CalvofenHttp calvofenHttp;
    private WebSocketProxy mWebSocketProxy;
    private AbstractCalvofenEnvironmentHolder environment_holder;

    /**
     * Acks whose send failed, in arrival order, held until the next CONNECTED change; the list is
     * replaced rather than cleared when flushed.
     */
    private ArrayList<AckMessage> mQueuedAcks = new ArrayList<>();

    public CalvofenWebSocket(CalvofenSDK sdk, CalvofenHttp calvofenHttp) {
        this.environment_holder = sdk.getCalvofenEnvironmentHolder();
        this.calvofenHttp = calvofenHttp;
    }

    public void connect() {
        //already running, deactivate all listeners and connect
        if (null != mWebSocketProxy) {
            mWebSocketProxy.removeListeners();
            mWebSocketProxy.cancel();
            mWebSocketProxy.disconnect();
        }

        createProxy();
        this.mWebSocketProxy.connect(calvofenHttp, null);
    }

    private void clear() {
        // CLOSED is dispatched before teardown even when no proxy exists, so a repeated close()
        // still reports it.
        CalvofenDispatcher.dispatch(WebSocketState.CLOSED);
        if (mWebSocketProxy != null) {
            mWebSocketProxy.cancel();
            mWebSocketProxy.disconnect();
            mWebSocketProxy.removeListener(this.listener);
            mWebSocketProxy.removeListeners();
        }
        mWebSocketProxy = null;
    }

    private void createProxy() {
        // Each new proxy is tagged with the environment's version name and gets the same listener
        // instance, which clear() later removes by reference.
        this.mWebSocketProxy = new WebSocketProxy(environment_holder.getVersionName());
        mWebSocketProxy.addListener(listener);
    }

    private SocketListener listener = new SocketListener() {
        @Override
        public void onConnect(WebSocket webSocket) {
            CalvofenDispatcher.dispatch(WebSocketState.CONNECTED);
            EventBus.getDefault().post(new WebSocketExpandedStateChangeEvent(WebSocketExpandedState.CONNECTED));
        }

        @Override
        public void onTextMessage(String text) {
            CalvofenDispatcher.dispatch(SOCKET_MESSAGE, text);
        }

        @Override
        public void onError(HttpException e) {
            e.printStackTrace();

            // The details are logged inside a try because body() may be null or throw; catching
            // that keeps the SOCKET_ERROR dispatch below from being skipped.
            if (e.getResponse() != null) {
                try {
                    Log.d(TAG, "onError: http exception for socket (message) " + e.getResponse().message());
                    Log.d(TAG, "onError: http exception for socket (body) " + e.getResponse().body().toString());
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }

            // A message of timeout, for example, is dispatched as Error timeout.
            CalvofenDispatcher.dispatch(SOCKET_ERROR, "Error " + e.getMessage());
        }

        @Override
        public void onStateChanged(WebSocketState newState) {
            Log.d(TAG, "onStateChanged: newState:=" + newState);
            CalvofenDispatcher.dispatch(newState);
        }

        @Override
        public void onClose() {

        }

        @Override
        public void onDisconnected() {
            Log.d(TAG, "Websocket disconnect by server");
            CalvofenDispatcher.dispatch(WebSocketState.CLOSED);
            EventBus.getDefault().post(new WebSocketExpandedStateChangeEvent(WebSocketExpandedState.CLOSED));
        }

        @Override
        public void onReconnecting() {
            Log.d(TAG, "Websocket reconnecting");
            EventBus.getDefault().post(new WebSocketExpandedStateChangeEvent(WebSocketExpandedState.RECONNECTING));
        }

        @Override
        public void onConnecting() {
            CalvofenDispatcher.dispatch(WebSocketState.CONNECTING);
            EventBus.getDefault().post(new WebSocketExpandedStateChangeEvent(WebSocketExpandedState.CONNECTING));
        }
    };

    public void close(boolean force) {
        clear();
    }

    public boolean isOpen() {
        return mWebSocketProxy != null && mWebSocketProxy.isOpen();
    }

    public boolean isInit() {
        return mWebSocketProxy != null && mWebSocketProxy.isOpen();
    }

    /**
     * With no proxy, this and socketState() report CLOSED instead of null.
     */
    public WebSocketExpandedState expandedSocketState() {
        return Opt.of(this.mWebSocketProxy).then(WebSocketProxy::expandedSocketState).or(WebSocketExpandedState.CLOSED);
    }

    public WebSocketState socketState() {
        return Opt.of(this.mWebSocketProxy).then(WebSocketProxy::socketState).or(WebSocketState.CLOSED);
    }

    public boolean sendAck(AckMessage ackMessage) {
        // A null proxy or a failed send leaves sent false, and the ack is then queued for the next
        // CONNECTED state.
        boolean sent = this.mWebSocketProxy != null && this.mWebSocketProxy.sendAck(ackMessage);

        if (!sent) {
            mQueuedAcks.add(ackMessage);
        }
        return sent;
    }

    private void dispatchQueuedAcks() {
        // The list is swapped out first because sendAck re-queues failures into mQueuedAcks;
        // adding to the list under iteration would throw ConcurrentModificationException, and the
        // swap keeps a failing ack from looping within one pass.
        ArrayList<AckMessage> queuedAcks = mQueuedAcks;
        mQueuedAcks = new ArrayList<>();

        for (AckMessage queuedMessage : queuedAcks) {
            sendAck(queuedMessage);
        }
    }

    /**
     * Runs on the main thread, and only a CONNECTED state flushes the queue, so other states leave
     * queued acks in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SocketStateChangeEvent changeEvent) {
        if (changeEvent.state == WebSocketState.CONNECTED) {
            dispatchQueuedAcks();
        }
    }
}
