/*
 * Bundles the objects that every service is constructed from. All fields are final and set once in
 * the constructor. The SDK, the HTTP layer and the conference information holder are public
 * fields, while the context and the bus are reached through getters.
 */
package com.calvofen.sdk.services;

import android.content.Context;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.services.conference.information.ConferenceInformationHolder;
import com.calvofen.sdk.utils.AbstractCalvofenEnvironmentHolder;

import org.greenrobot.eventbus.EventBus;

/**
 * What every service is built with: the SDK, its HTTP layer, the application context, the bus and
 * the conferences' information (the environment reaches the services through the SDK).
 */
public class SdkEnvironmentHolder {
    public final CalvofenSDK calvofenSdk;
    public final CalvofenHttp calvofenHttp;
    public final ConferenceInformationHolder conferenceInformationHolder;
    private final Context applicationContext;
    private final EventBus eventBus;

    public SdkEnvironmentHolder(CalvofenSDK calvofenSdk,
                                CalvofenHttp calvofenHttp,
                                AbstractCalvofenEnvironmentHolder environmentHolder,
                                Context applicationContext,
                                EventBus eventBus,
                                ConferenceInformationHolder conferenceInformationHolder) {
        this.calvofenSdk = calvofenSdk;
        this.calvofenHttp = calvofenHttp;
        this.applicationContext = applicationContext;
        this.eventBus = eventBus;
        this.conferenceInformationHolder = conferenceInformationHolder;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The bus the services register on; every service built from this holder shares the same
     * instance.
     */
    public EventBus getEventBus() {
        return eventBus;
    }
}
