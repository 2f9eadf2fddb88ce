/*
 * Exercises AudioService as CalvofenSDK.audio() hands it out, under Robolectric shadows for the
 * audio manager, the Bluetooth adapter and the sound pool. Promises settle on the main looper, so
 * await idles that looper and expects exactly one value. Device changes are simulated by setting
 * shadow state, sending the matching system broadcast and idling. Each device list the service
 * reports through registerUpdateDevices is appended to heard, and last formats the newest one. The
 * static sSoundManager is cleared both before and after each test, because it survives the SDK
 * reset.
 */
package com.calvofen.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import com.calvofen.CalvofenSDK;
import com.calvofen.R;
import com.calvofen.SdkTests;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.media.audio.AudioRoute;
import com.calvofen.sdk.media.audio.SoundManager;
import com.calvofen.sdk.utils.AudioType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Audio routing and sounds as the SDK reaches them, through its AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Application app;
    private AudioManager audioManager;
    private AudioService audio;
    /**
     * Every device list the service has reported, oldest first.
     */
    private final List<List<MediaDevice>> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Promise callbacks now run only when the main looper is idled, which await and the
        // broadcast helpers do.
        Promise.setHandler(new Handler(Looper.getMainLooper()));
        app = RuntimeEnvironment.getApplication();
        // Granted on the application before the SDK is built, so it is already in place for the
        // Bluetooth tests.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        audioManager = app.getSystemService(AudioManager.class);
        // the sound manager outlives the SDK: a new one for this test's application
        AudioService.sSoundManager = null;
        SdkTests.resetSdk();
        CalvofenSDK.setApplication(app);
        audio = CalvofenSDK.audio();
        audio.registerUpdateDevices(heard::add);
    }

    @After
    public void dropTheSoundManager() {
        // Disables the service after each test, before the shared sound manager is dropped.
        audio.disable();
        AudioService.sSoundManager = null;
    }

    /**
     * If the promise has not settled once the main looper is idle, the size check fails instead of
     * returning a stale or missing value.
     */
    private static <T> T await(Promise<T> promise) {
        List<T> result = new ArrayList<>();
        promise.then(value -> {
            result.add(value);
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result.size());
        return result.get(0);
    }

    /** The device types in order, the current one marked with '*'. */
    private static String types(List<MediaDevice> devices) {
        StringBuilder types = new StringBuilder();
        for (MediaDevice device : devices) {
            // For example, "NORMAL_MEDIA*,INTERNAL_SPEAKER" means normal media is the connected
            // device and the internal speaker is not.
            types.append(types.length() > 0 ? "," : "").append(device.deviceType())
                    .append(ConnectionState.CONNECTED == device.connectionState() ? "*" : "");
        }
        return types.toString();
    }

    private MediaDevice device(String id) {
        // Uses a fresh enumeration each time. Tests compare results with assertSame, so each
        // enumeration must return the same MediaDevice objects.
        for (MediaDevice device : await(audio.enumerateDevices())) {
            if (device.id().equals(id)) return device;
        }
        throw new AssertionError(id);
    }

    private void plugWired(boolean plugged) {
        // The audio manager's flag is set before the broadcast, so the shadow state and the intent
        // agree when the service reacts. The looper is then idled so the receiver runs.
        audioManager.setWiredHeadsetOn(plugged);
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bluetoothHeadset(int state) {
        // Sets the adapter's headset profile state and broadcasts the same state, then idles so
        // the service sees both.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, state);
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sco(int state) {
        // Only a broadcast, with no shadow state: the SCO link is reported through the intent
        // alone.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        // Throws if no device update has been reported yet.
        return types(heard.get(heard.size() - 1));
    }

    @Test
    public void enumeratesSpeakersAndThePluggedOrConnectedHeadsets() {
        // Without headsets, normal media is current, followed by the two speakers. A plugged wired
        // headset and a connected Bluetooth headset are then appended, in that order.
        assertEquals("NORMAL_MEDIA*,INTERNAL_SPEAKER,EXTERNAL_SPEAKER", types(await(audio.enumerateDevices())));
        plugWired(true);
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        assertEquals("NORMAL_MEDIA*,INTERNAL_SPEAKER,EXTERNAL_SPEAKER,WIRED_HEADSET,BLUETOOTH", types(await(audio.enumerateDevices())));
    }

    @Test
    public void aDeviceChosenByHandStaysOutsideAConferenceAndDisconnectsTheCurrentOnly() {
        MediaDevice speaker = device("external_speaker");
        // Choosing the external speaker by hand switches the speakerphone on and puts the audio
        // manager into communication mode.
        assertTrue(await(audio.connect(speaker)));
        assertSame(speaker, await(audio.currentMediaDevice()));
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(await(audio.connect(device("internal_speaker"))));
        assertFalse(audioManager.isSpeakerphoneOn());
        // only the current device disconnects, back to the normal media output
        assertFalse(await(audio.disconnect(speaker)));
        assertTrue(await(audio.disconnect(device("internal_speaker"))));
        assertSame(device("normal_media"), await(audio.currentMediaDevice()));
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        // a route not chosen by hand is left at the next device update, outside a conference
        assertTrue(audio.setAudioRoute(AudioRoute.ROUTE_SPEAKER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioRoute.ROUTE_MEDIA, audio.currentRoute());
    }

    @Test
    public void aNewSdksAudioServiceAloneFollowsTheDevices() throws Exception {
        // The SDK is reset again after setUp. Only the new service must react, and plugging a
        // wired headset must not move the speaker chosen by hand.
        SdkTests.resetSdk(); // the sound manager is kept
        CalvofenSDK.setApplication(app);
        audio = CalvofenSDK.audio();
        MediaDevice speaker = device("external_speaker");
        assertTrue(await(audio.connect(speaker)));
        plugWired(true);
        assertSame(speaker, await(audio.currentMediaDevice()));
    }

    @Test
    public void bluetoothWaitsForTheScoLinkAndLeavesWithIt() {
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        MediaDevice headset = device("bluetooth");
        // the headset management is off
        assertFalse(await(audio.connect(headset)));
        audio.enable();
        // While enabled, the connect promise stays pending until SCO reports connected. Meanwhile
        // the headset is CONNECTING and SCO has already been switched on.
        List<Boolean> connected = new ArrayList<>();
        audio.connect(headset).then(value -> {
            connected.add(value);
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), connected);
        assertEquals(ConnectionState.CONNECTING, headset.connectionState());
        assertTrue(audioManager.isBluetoothScoOn());
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(List.of(true), connected);
        assertEquals(AudioRoute.ROUTE_BLUETOOTH, audio.currentRoute());
        // When the SCO link drops, the route falls back to normal media and SCO is switched off.
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals(AudioRoute.ROUTE_MEDIA, audio.currentRoute());
        assertFalse(audioManager.isBluetoothScoOn());
    }

    @Test
    public void deviceUpdatesReachTheCallbacksAndALostDeviceIsLeft() {
        audio.enable();
        plugWired(true);
        // After enable, plugging in a headset lists it without making it current. Connecting to it
        // makes it current, and unplugging it returns the route to normal media.
        assertEquals("NORMAL_MEDIA*,INTERNAL_SPEAKER,EXTERNAL_SPEAKER,WIRED_HEADSET", last());
        await(audio.connect(device("wired_headset")));
        assertEquals("NORMAL_MEDIA,INTERNAL_SPEAKER,EXTERNAL_SPEAKER,WIRED_HEADSET*", last());
        plugWired(false);
        assertEquals("NORMAL_MEDIA*,INTERNAL_SPEAKER,EXTERNAL_SPEAKER", last());
        assertEquals(AudioRoute.ROUTE_MEDIA, audio.currentRoute());
    }

    @Test
    public void deprecatedRouteCalls() {
        // With no headsets, the earpiece route is offered and the headset route is refused.
        assertEquals(List.of(AudioRoute.ROUTE_MEDIA, AudioRoute.ROUTE_PHONE, AudioRoute.ROUTE_SPEAKER), audio.getAvailableRoutes());
        assertFalse(audio.setAudioRoute(AudioRoute.ROUTE_HEADSET));
        assertTrue(audio.setAudioRoute(AudioRoute.ROUTE_SPEAKER));
        assertEquals(AudioRoute.ROUTE_SPEAKER, audio.currentRoute());
        assertTrue(audio.isSpeakerOn());
        audio.setSpeakerMode(false);
        assertEquals(AudioRoute.ROUTE_PHONE, audio.currentRoute());
        plugWired(true);
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        assertTrue(audio.isWiredHeadsetOn());
        assertTrue(audio.isBluetoothHeadsetConnected());
        // the earpiece is hidden by the wired headset, Bluetooth by the management being off
        assertEquals(List.of(AudioRoute.ROUTE_MEDIA, AudioRoute.ROUTE_SPEAKER, AudioRoute.ROUTE_HEADSET), audio.getAvailableRoutes());
        // With a wired headset plugged in, switching speaker mode on ends on ROUTE_HEADSET rather
        // than the speaker.
        audio.setSpeakerMode(true);
        assertEquals(AudioRoute.ROUTE_HEADSET, audio.currentRoute());
    }

    @Test
    public void requestsAndAbandonsAudioFocus() {
        audio.requestAudioFocus();
        android.media.AudioFocusRequest request = shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest;
        // Focus is requested as a transient gain for voice communication. Abandoning must hand
        // back the very same request object.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, request.getFocusGain());
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, request.getAudioAttributes().getUsage());
        audio.abandonAudioFocusRequest();
        assertSame(request, shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void setsAndPlaysASoundType() throws Exception {
        // Playing before any sound is set adds no playback of calvofen_ring, since only two
        // playbacks are counted later.
        audio.playSoundType(AudioType.RING);
        assertFalse(audio.setSound(AudioType.RING, "no_such_sound"));
        assertTrue(audio.setSound(AudioType.RING, "calvofen_ring", 2));
        // Setting the same resource again for the same type reports false. An unknown resource
        // name also reports false.
        assertFalse(audio.setSound(AudioType.RING, "calvofen_ring", 2));
        audio.playSoundType(AudioType.RING);
        audio.playSoundType(AudioType.RING, 1);
        // soundPool is private, so reflection reads it from the shared SoundManager in order to
        // get at its shadow's playback record.
        Field pool = SoundManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        List<ShadowSoundPool.Playback> played = shadowOf((SoundPool) pool.get(AudioService.getSoundManager()))
                .getResourcePlaybacks(R.raw.calvofen_ring);
        assertEquals(2, played.size());
        // Two playbacks are recorded, and the first, a plain play, uses the loop count of 2 given
        // to setSound.
        assertEquals(2, played.get(0).loop);
    }

    @Test
    public void enableFollowsTheHeadsetsAndDisableRestores() {
        plugWired(true);
        // Before enable, a plugged headset produces no device update.
        assertEquals(0, heard.size());
        audio.enable();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NORMAL_MEDIA*,INTERNAL_SPEAKER,EXTERNAL_SPEAKER,WIRED_HEADSET", last());
        audio.setAudioRoute(AudioRoute.ROUTE_SPEAKER);
        audio.disable();
        // disable switches the speakerphone off and restores normal mode, even after the route was
        // set to the speaker.
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        shadowOf(Looper.getMainLooper()).idle();
        int count = heard.size();
        // Once disabled, unplugging the headset reports no further device list.
        plugWired(false);
        assertEquals(count, heard.size());
    }
}
