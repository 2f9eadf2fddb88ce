package com.calvofen.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalvofenEnvironmentHolderTest {

    @Test
    public void serverUrlSettingReplacesTheRegionsHosts() {
        CalvofenEnvironmentHolder holder = new CalvofenEnvironmentHolder(RuntimeEnvironment.getApplication());
        String[] regions = new String[1];
        holder.register(environment -> regions[0] = environment.region);

        holder.setRegion("eu");

        assertEquals("eu", regions[0]);
        assertEquals("http://127.0.0.1:8089/", holder.getServerUrl());
        assertEquals("http://127.0.0.1:8089/", holder.getTelemetryServerUrl());
        assertEquals("ws://127.0.0.1:8089/v1/session/websocket", holder.getSocketUrl());
        assertEquals("/v1/session/websocket", holder.getSocketUrlSuffixOnly());

        // without the setting (here: a package whose manifest can not be read), the region's hosts
        CalvofenEnvironmentHolder regional = new CalvofenEnvironmentHolder(
                new ContextWrapper(RuntimeEnvironment.getApplication()) {
                    @Override
                    public String getPackageName() {
                        return "no.such.package";
                    }
                });
        assertEquals("https://session.calvofen.com/", regional.getServerUrl());
        regional.setRegion("eu");
        assertEquals("https://eu.session.calvofen.com/", regional.getServerUrl());
        assertEquals("wss://eu.session.calvofen.com/v1/session/websocket", regional.getSocketUrl());
    }
}
