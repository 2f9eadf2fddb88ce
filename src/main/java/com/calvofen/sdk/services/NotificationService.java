/*
 * Connects conference notifications between the app, the server and the event bus. Subscribing or
 * unsubscribing first updates the SubscriptionCenter. Only for network subscriptions does it then
 * send a one-item list to the REST endpoint, and the HTTP result settles the promise. Websocket
 * events arrive on the main thread through the bus and become notification events for the
 * SubscriptionCenter. A destroyed-conference push goes to the NotificationCenter as a cancelled
 * invitation instead. The constructor initialises the NotificationCenter before registering on the
 * bus, so the center already holds the bus and context when the first event is delivered.
 */
package com.calvofen.sdk.services;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.json.ConferenceDestroyedPush;
import com.calvofen.sdk.json.InvitationReceivedEvent;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiNotification;
import com.calvofen.sdk.push.center.NotificationCenter;
import com.calvofen.sdk.push.center.SubscriptionCenter;
import com.calvofen.sdk.push.center.invitation.InvitationBundle;
import com.calvofen.sdk.push.center.subscription.event.ConferenceCreatedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.ConferenceEndedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.InvitationReceivedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.ParticipantJoinedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.ParticipantLeftNotificationEvent;
import com.calvofen.sdk.push.center.subscription.register.BaseSubscription;
import com.calvofen.sdk.services.notification.internal.WebSocketConferenceCreated;
import com.calvofen.sdk.services.notification.internal.WebSocketConferenceEnded;
import com.calvofen.sdk.services.notification.internal.WebSocketParticipantJoined;
import com.calvofen.sdk.services.notification.internal.WebSocketParticipantLeft;
import com.calvofen.sdk.services.notification.internal.WebsocketConferenceStatusNotificationEvent;
import com.calvofen.sdk.utils.HttpHelper;

import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subscriptions to the notifications of conferences, kept by the SubscriptionCenter, which posts
 * the subscribed ones the websocket brings; the invitations the websocket brings, and their
 * cancellation, go to the NotificationCenter, which this service initialises with the SDK's bus
 * and context.
 * Service accessible through CalvofenSDK.notification()
 */
public class NotificationService extends AbstractCalvofenService {

    public NotificationService(SdkEnvironmentHolder holder) {
        super(holder);
        NotificationCenter.instance.init(getEventBus(), context);
        // Without this registration, none of the @Subscribe handlers below would be called by the
        // bus.
        registerEventBus();
    }

    /**
     * The SubscriptionCenter takes the subscription, then a network one goes to the server; rejects
     * when the server refuses it.
     */
    public Promise<Boolean> subscribe(BaseSubscription subscription) {
        return send(subscription, true);
    }

    /**
     * The mirror of subscribe: the SubscriptionCenter drops the subscription first, and the server
     * is told only for network subscriptions.
     */
    public Promise<Boolean> unsubscribe(BaseSubscription subscription) {
        return send(subscription, false);
    }

    private Promise<Boolean> send(BaseSubscription subscription, boolean subscribe) {
        return new Promise<>(solver -> {
            // The center is updated before any other check, so the local change is kept even when
            // the promise is later rejected for a missing REST service or a server error.
            if (subscribe) {
                SubscriptionCenter.instance.subscribe(subscription);
            } else {
                SubscriptionCenter.instance.unsubscribe(subscription);
            }
            // Local-only subscriptions resolve true at once, with no server call.
            if (!subscription.isNetworkCall()) {
                solver.resolve(true);
                return;
            }

            IRestApiNotification service = getService(IRestApiNotification.class);
            // With no REST service, no request can be made, so the promise rejects with an
            // IllegalStateException while the local change above stays.
            if (null == service) {
                solver.reject(new IllegalStateException("The sdk is not initialized"));
                return;
            }
            // The endpoint takes a list, so the single subscription is wrapped in a one-element
            // immutable list.
            IRestApiNotification.Subscriptions body = new IRestApiNotification.Subscriptions(Collections.singletonList(subscription));
            HttpHelper.enqueue(subscribe ? service.subscribe(body) : service.unsubscribe(body), (response, answer, error) -> {
                if (null != error) {
                    // The error origin follows the direction, SUBSCRIBE or UNSUBSCRIBE, so the
                    // rejection tells which request failed.
                    solver.reject(HttpHelper.manageThrowableOrServerError(error, subscribe ? ServerErrorOrigin.SUBSCRIBE : ServerErrorOrigin.UNSUBSCRIBE));
                } else {
                    solver.resolve(true);
                }
            });
        });
    }

    /*
     * Notifications the websocket brings
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebSocketConferenceCreated event) {
        // Each websocket event is rewritten into its notification event with the same conference
        // id and alias, and the SubscriptionCenter posts it to the matching subscriptions.
        SubscriptionCenter.instance.onEvent(new ConferenceCreatedNotificationEvent(event.conferenceId, event.conferenceAlias));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebSocketConferenceEnded event) {
        SubscriptionCenter.instance.onEvent(new ConferenceEndedNotificationEvent(event.conferenceId, event.conferenceAlias));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebSocketParticipantJoined event) {
        SubscriptionCenter.instance.onEvent(new ParticipantJoinedNotificationEvent(event.conferenceId, event.conferenceAlias));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebSocketParticipantLeft event) {
        SubscriptionCenter.instance.onEvent(new ParticipantLeftNotificationEvent(event.conferenceId, event.conferenceAlias));
    }

    /**
     * The server tells a new subscriber of the open conference its subscription names: it was
     * created.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebsocketConferenceStatusNotificationEvent event) {
        // A status notification is reported as a conference creation, built exactly like the one
        // from WebSocketConferenceCreated.
        SubscriptionCenter.instance.onEvent(new ConferenceCreatedNotificationEvent(event.conferenceId, event.conferenceAlias));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InvitationReceivedEvent event) {
        // The bundle takes the inviter's id from the participant and the name, external id and
        // avatar URL from its info, with event.id() passed as the fourth value.
        Participant inviter = event.getInviter();
        ParticipantInfo info = inviter.getInfo();
        SubscriptionCenter.instance.onEvent(new InvitationReceivedNotificationEvent(new InvitationBundle(inviter.getId(),
                info.getName(), info.getExternalId(), event.id(), info.getAvatarUrl())));
    }

    /**
     * The conference an invitation was for ended before the invitee joined.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConferenceDestroyedPush event) {
        // Unlike the other handlers, this goes to the NotificationCenter with the service's
        // context, keyed by the conference id, not to the SubscriptionCenter.
        NotificationCenter.instance.onInvitationCanceledReceived(context, event.conferenceId);
    }
}
