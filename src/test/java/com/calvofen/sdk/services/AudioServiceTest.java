package com.calvofen.sdk.media.audio;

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

import com.calvofen.R;
import com.calvofen.audio2.devices.MediaDevice;
import com.calvofen.audio2.devices.description.ConnectionState;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.utils.AudioType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    private Application app;
    private AudioManager audioManager;
    private SoundManager manager;
    private final List<List<MediaDevice>> heard = new ArrayList<>();

    @Before
    public void setUp() {
        Promise.setHandler(new Handler(Looper.getMainLooper()));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        audioManager = app.getSystemService(AudioManager.class);
        manager = new SoundManager(app);
        manager.registerUpdateDevices(heard::add);
    }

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
            types.append(types.length() > 0 ? "," : "").append(device.deviceType())
                    .append(ConnectionState.CONNECTED == device.connectionState() ? "*" : "");
        }
        return types.toString();
    }

    private MediaDevice device(String id) {
        for (MediaDevice device : await(manager.enumerateDevices())) {
            if (device.id().equals(id)) return device;
        }
        throw new AssertionError(id);
    }

    private void plugWired(boolean plugged) {
        audioManager.setWiredHeadsetOn(plugged);
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bluetoothHeadset(int state) {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, state);
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sco(int state) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        return types(heard.get(heard.size() - 1));
    }

    @Test
    public void enumeratesSpeakersAndThePluggedOrConnectedHeadsets() {
        assertEquals("NORMAL_MEDIA*,INTERNAL_SPEAKER,EXTERNAL_SPEAKER", types(await(manager.enumerateDevices())));
        plugWired(true);
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        assertEquals("NORMAL_MEDIA*,INTERNAL_SPEAKER,EXTERNAL_SPEAKER,WIRED_HEADSET,BLUETOOTH", types(await(manager.enumerateDevices())));
    }

    @Test
    public void connectsAndDisconnectsTheCurrentDevice() {
        MediaDevice speaker = device("external_speaker");
        assertTrue(await(manager.connect(speaker)));
        assertSame(speaker, await(manager.current()));
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(await(manager.connect(device("internal_speaker"))));
        assertFalse(audioManager.isSpeakerphoneOn());
        // only the current device disconnects, back to the normal media output
        assertFalse(await(manager.disconnect(speaker)));
        assertTrue(await(manager.disconnect(device("internal_speaker"))));
        assertSame(device("normal_media"), await(manager.current()));
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }

    @Test
    public void bluetoothWaitsForTheScoLinkAndLeavesWithIt() {
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        MediaDevice headset = device("bluetooth");
        // the headset management is off
        assertFalse(await(manager.connect(headset)));
        manager.enable();
        List<Boolean> connected = new ArrayList<>();
        manager.connect(headset).then(value -> {
            connected.add(value);
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), connected);
        assertEquals(ConnectionState.CONNECTING, headset.connectionState());
        assertTrue(audioManager.isBluetoothScoOn());
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(List.of(true), connected);
        assertEquals(AudioRoute.ROUTE_BLUETOOTH, manager.currentRoute());
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertEquals(AudioRoute.ROUTE_MEDIA, manager.currentRoute());
        assertFalse(audioManager.isBluetoothScoOn());
    }

    @Test
    public void deviceUpdatesReachTheCallbacksAndALostDeviceIsLeft() {
        manager.enable();
        plugWired(true);
        assertEquals("NORMAL_MEDIA*,INTERNAL_SPEAKER,EXTERNAL_SPEAKER,WIRED_HEADSET", last());
        await(manager.connect(device("wired_headset")));
        assertEquals("NORMAL_MEDIA,INTERNAL_SPEAKER,EXTERNAL_SPEAKER,WIRED_HEADSET*", last());
        plugWired(false);
        assertEquals("NORMAL_MEDIA*,INTERNAL_SPEAKER,EXTERNAL_SPEAKER", last());
        assertEquals(AudioRoute.ROUTE_MEDIA, manager.currentRoute());
    }

    @Test
    public void deprecatedRouteCalls() {
        assertEquals(List.of(AudioRoute.ROUTE_MEDIA, AudioRoute.ROUTE_PHONE, AudioRoute.ROUTE_SPEAKER), manager.getAvailableRoutes());
        assertFalse(manager.setAudioRoute(AudioRoute.ROUTE_HEADSET));
        assertTrue(manager.setAudioRoute(AudioRoute.ROUTE_SPEAKER));
        assertEquals(AudioRoute.ROUTE_SPEAKER, manager.currentRoute());
        assertTrue(manager.isSpeakerOn());
        manager.setSpeakerMode(false);
        assertEquals(AudioRoute.ROUTE_PHONE, manager.currentRoute());
        plugWired(true);
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        assertTrue(manager.isWiredHeadsetOn());
        assertTrue(manager.isBluetoothHeadsetConnected());
        // the earpiece is hidden by the wired headset, Bluetooth by the management being off
        assertEquals(List.of(AudioRoute.ROUTE_MEDIA, AudioRoute.ROUTE_SPEAKER, AudioRoute.ROUTE_HEADSET), manager.getAvailableRoutes());
        manager.setSpeakerMode(true);
        assertEquals(AudioRoute.ROUTE_HEADSET, manager.currentRoute());
    }

    @Test
    public void requestsAndAbandonsAudioFocus() {
        assertTrue(manager.requestAudioFocus());
        android.media.AudioFocusRequest request = shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, request.getFocusGain());
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, request.getAudioAttributes().getUsage());
        assertTrue(manager.abandonAudioFocusRequest());
        assertSame(request, shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        assertFalse(manager.abandonAudioFocusRequest());
    }

    @Test
    public void setsPlaysAndStopsASoundType() throws Exception {
        assertFalse(manager.playSoundType(AudioType.RING));
        assertFalse(manager.setSound(AudioType.RING, "no_such_sound"));
        assertTrue(manager.setSound(AudioType.RING, "calvofen_ring", 2));
        assertFalse(manager.setSound(AudioType.RING, "calvofen_ring", 2));
        assertTrue(manager.playSoundType(AudioType.RING));
        assertTrue(manager.playSoundType(AudioType.RING, 1));
        Field pool = SoundManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        List<ShadowSoundPool.Playback> played = shadowOf((SoundPool) pool.get(manager)).getResourcePlaybacks(R.raw.calvofen_ring);
        assertEquals(2, played.size());
        assertEquals(2, played.get(0).loop);
        assertTrue(manager.stopSoundType(AudioType.RING));
        assertFalse(manager.stopSoundType(AudioType.RING));
        manager.stop();
        assertFalse(manager.stopSoundType(AudioType.RING, 1));
    }

    @Test
    public void enableFollowsTheHeadsetsAndDisableRestores() {
        plugWired(true);
        assertEquals(0, heard.size());
        assertTrue(manager.enable());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NORMAL_MEDIA*,INTERNAL_SPEAKER,EXTERNAL_SPEAKER,WIRED_HEADSET", last());
        manager.setAudioRoute(AudioRoute.ROUTE_SPEAKER);
        assertTrue(manager.disable());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        shadowOf(Looper.getMainLooper()).idle();
        int count = heard.size();
        plugWired(false);
        assertEquals(count, heard.size());
    }
}
