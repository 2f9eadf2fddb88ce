/*
 * Tracks which conference aliases are subscribed per subscription type and reposts notification
 * events on the default EventBus only when they match. subscribe and unsubscribe look up a handler
 * by the exact runtime class of the request in two tables filled by the constructor. Conference
 * handlers add or remove the alias in subscribed_maps, while the invitation handler flips a single
 * flag. Each onEvent method checks that state before reposting, so events that
 * NotificationCenter's receiver listens for reach it only when it is registered on the default bus
 * and the event passes here.
 */
package com.calvofen.sdk.push.center;

import android.util.Log;

import com.calvofen.sdk.push.center.subscription.event.ConferenceCreatedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.ConferenceEndedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.InvitationReceivedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.ParticipantJoinedNotificationEvent;
import com.calvofen.sdk.push.center.subscription.event.ParticipantLeftNotificationEvent;
import com.calvofen.sdk.push.center.subscription.register.BaseSubscription;
import com.calvofen.sdk.push.center.subscription.register.SubscribeConferenceCreated;
import com.calvofen.sdk.push.center.subscription.register.SubscribeConferenceEnded;
import com.calvofen.sdk.push.center.subscription.register.SubscribeInvitation;
import com.calvofen.sdk.push.center.subscription.register.SubscribeParticipantJoined;
import com.calvofen.sdk.push.center.subscription.register.SubscribeParticipantLeft;
import com.calvofen.sdk.utils.Opt;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Class created to centralized the logic about the Push notifications subscriptions
 */
public class SubscriptionCenter {

    private static final String TAG = SubscriptionCenter.class.getSimpleName();
    public static final SubscriptionCenter instance = new SubscriptionCenter();

    /**
     * The tables store raw Call values, so the invocation in subscribe is unchecked and relies on
     * each key matching the lambda's parameter type.
     */
    private interface Call<PARAM> {
        void call(PARAM param);
    }

    /**
     * Keyed by exact class, so a subclass of a listed subscription type finds no handler and is
     * ignored.
     */
    private HashMap<Class<? extends BaseSubscription>, Call> subscribe_call = new HashMap<>();
    private HashMap<Class<? extends BaseSubscription>, Call> unsubscribe_call = new HashMap<>();

    /**
     * Alias lists act as sets, because apply_sub adds an alias only when it is absent.
     */
    private HashMap<Class<? extends BaseSubscription>, CopyOnWriteArrayList<String>> subscribed_maps = new HashMap<>();

    /**
     * Invitations are forwarded by default until a SubscribeInvitation is unsubscribed.
     */
    private boolean subscribe_invitations = true;

    private SubscriptionCenter() {
        // The cast gives the lambda a typed parameter so it can read conferenceAlias.
        subscribe_call.put(SubscribeConferenceCreated.class, (Call<SubscribeConferenceCreated>) (instance) -> apply_sub(instance, instance.conferenceAlias));
        subscribe_call.put(SubscribeConferenceEnded.class, (Call<SubscribeConferenceEnded>) (instance) -> apply_sub(instance, instance.conferenceAlias));
        subscribe_call.put(SubscribeParticipantJoined.class, (Call<SubscribeParticipantJoined>) (instance) -> apply_sub(instance, instance.conferenceAlias));
        subscribe_call.put(SubscribeParticipantLeft.class, (Call<SubscribeParticipantLeft>) (instance) -> apply_sub(instance, instance.conferenceAlias));
        // The request's fields are ignored; only the flag changes.
        subscribe_call.put(SubscribeInvitation.class, (instance) -> subscribe_invitations = true);

        unsubscribe_call.put(SubscribeConferenceCreated.class, (Call<SubscribeConferenceCreated>) (instance) -> apply_unsub(instance, instance.conferenceAlias));
        unsubscribe_call.put(SubscribeConferenceEnded.class, (Call<SubscribeConferenceEnded>) (instance) -> apply_unsub(instance, instance.conferenceAlias));
        unsubscribe_call.put(SubscribeParticipantJoined.class, (Call<SubscribeParticipantJoined>) (instance) -> apply_unsub(instance, instance.conferenceAlias));
        unsubscribe_call.put(SubscribeParticipantLeft.class, (Call<SubscribeParticipantLeft>) (instance) -> apply_unsub(instance, instance.conferenceAlias));
        unsubscribe_call.put(SubscribeInvitation.class, (instance) -> subscribe_invitations = false);
    }

    /**
     * Subscribing twice to "room" with SubscribeConferenceCreated keeps a single entry, so one
     * unsubscribe removes it.
     */
    private void apply_sub(BaseSubscription baseSubscription, String conferenceAlias) {
        CopyOnWriteArrayList<String> list = subscribed_maps.get(baseSubscription.getClass());
        if (null == list) {
            list = new CopyOnWriteArrayList<>();
            subscribed_maps.put(baseSubscription.getClass(), list);
        }

        if (!list.contains(conferenceAlias)) {
            list.add(conferenceAlias);
        }
    }

    /**
     * Unsubscribing an alias that was never added just creates an empty list and removes nothing.
     */
    private void apply_unsub(BaseSubscription baseSubscription, String conferenceAlias) {
        CopyOnWriteArrayList<String> list = subscribed_maps.get(baseSubscription.getClass());
        if (null == list) {
            list = new CopyOnWriteArrayList<>();
            subscribed_maps.put(baseSubscription.getClass(), list);
        }

        list.remove(conferenceAlias);
    }

    /**
     * A type never subscribed has no list, so the check yields false and the event is dropped.
     */
    public void onEvent(ConferenceCreatedNotificationEvent event) {
        Boolean called = Opt.of(subscribed_maps
                .get(SubscribeConferenceCreated.class))
                .then(list -> list.contains(event.conferenceAlias))
                .or(false);

        // Reposts the same event object unchanged.
        if (called) EventBus.getDefault().post(event);
    }

    public void onEvent(ConferenceEndedNotificationEvent event) {
        boolean called = Opt.of(subscribed_maps
                .get(SubscribeConferenceEnded.class))
                .then(list -> list.contains(event.conferenceAlias))
                .or(false);

        if (called) EventBus.getDefault().post(event);
    }

    public void onEvent(ParticipantJoinedNotificationEvent event) {
        boolean called = Opt.of(subscribed_maps
                .get(SubscribeParticipantJoined.class))
                .then(list -> list.contains(event.conferenceAlias))
                .or(false);

        if (called) EventBus.getDefault().post(event);
    }

    public void onEvent(ParticipantLeftNotificationEvent event) {
        boolean called = Opt.of(subscribed_maps
                .get(SubscribeParticipantLeft.class))
                .then(list -> list.contains(event.conferenceAlias))
                .or(false);

        if (called) EventBus.getDefault().post(event);
    }

    /**
     * Invitations are not filtered by alias, only by the global flag.
     */
    public void onEvent(InvitationReceivedNotificationEvent event) {
        if (subscribe_invitations) {
            EventBus.getDefault().post(event);
        } else {
            Log.d(TAG, "onEvent: Invitation Received forward canceled : not subscribe_invitations flag");
        }
    }

    /**
     * Requests whose class has no handler are silently ignored.
     */
    public void subscribe(BaseSubscription baseSubscription) {
        Call call = subscribe_call.get(baseSubscription.getClass());

        if (null != call) {
            call.call(baseSubscription);
        }
    }

    public void unsubscribe(BaseSubscription baseSubscription) {
        Call call = unsubscribe_call.get(baseSubscription.getClass());

        if (null != call) {
            call.call(baseSubscription);
        }
    }
}
