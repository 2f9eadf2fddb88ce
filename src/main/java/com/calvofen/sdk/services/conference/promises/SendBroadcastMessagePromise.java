/*
 * Sends one text to a conference through the messaging REST endpoint. With no conference id the
 * promise rejects at once. Otherwise it enqueues the broadcast call and settles in its callback.
 * It resolves true on success, and on failure rejects with the error converted for the SEND
 * origin.
 */
package com.calvofen.sdk.services.conference.promises;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;
import com.calvofen.sdk.network.endpoints.IRestApiMessaging;
import com.calvofen.sdk.services.AbstractPromiseable;
import com.calvofen.sdk.services.ConferenceService;
import com.calvofen.sdk.services.MediaDeviceService;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.utils.HttpHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Promise that asks the server to hand a message to the conference's participants; resolves true
 * once the server took it.
 */
public class SendBroadcastMessagePromise extends AbstractPromiseable<Boolean, IRestApiMessaging> {

    private final String conferenceId;

    private final String message;

    public SendBroadcastMessagePromise(ConferenceService parent, MediaDeviceService deviceService, IRestApiMessaging messaging, ConferenceInformation information, EventBus eventBus, String conferenceId, String message) {
        super(parent, deviceService, messaging, information, eventBus);
        this.conferenceId = conferenceId;
        this.message = message;
    }

    @Override
    protected Promise<Boolean> createPromise(IRestApiMessaging messaging) {
        return new Promise<>((solver) -> {
            // A null id stands for no current conference, and then no request is sent.
            if (null == conferenceId) {
                Promise.reject(solver, new IllegalStateException("You're not in a conference"));
                return;
            }

            // The call runs asynchronously; the answer body is ignored, and only whether a
            // throwable came back decides the outcome.
            HttpHelper.enqueue(messaging.broadcast(conferenceId, new IRestApiMessaging.MessageBody(message)), (response, answer, throwable) -> {
                if (null != throwable) {
                    // manageThrowableOrServerError converts the throwable into the rejection
                    // error, with SEND as its origin.
                    solver.reject(HttpHelper.manageThrowableOrServerError(throwable, ServerErrorOrigin.SEND));
                } else {
                    solver.resolve(true);
                }
            });
        });
    }
}
