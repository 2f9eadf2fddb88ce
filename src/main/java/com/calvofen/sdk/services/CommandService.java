/*
 * Sends a text message to everyone in a conference. It builds a broadcast-message promise from the
 * SDK's conference and media-device services, the messaging REST endpoint, the event bus and the
 * stored information for that conference id, then returns the promise it creates.
 */
package com.calvofen.sdk.services;

import com.calvofen.CalvofenSDK;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.network.endpoints.IRestApiMessaging;
import com.calvofen.sdk.services.conference.promises.SendBroadcastMessagePromise;

public class CommandService extends AbstractCalvofenService {

    public CommandService(SdkEnvironmentHolder holder) {
        super(holder);
    }

    public Promise<Boolean> send(String conferenceId, String message) {

        // The conference information is looked up by id at the moment send is called, not when the
        // promise later runs.
        SendBroadcastMessagePromise promise = new SendBroadcastMessagePromise(
                CalvofenSDK.conference(),
                CalvofenSDK.mediaDevice(),
                getService(IRestApiMessaging.class),
                CalvofenSDK.conference().getConferenceInformation(conferenceId),
                getEventBus(),
                conferenceId,
                message
        );

        return promise.createPromise();
    }
}
