/*
 * Tests the audio device manager by driving Robolectric's broadcasts and AudioManager state and
 * checking the device list it reports. Each test builds its manager through create, which shares
 * one application and AudioManager and uses a fresh single-thread executor per test. The broadcast
 * helpers call settle, which runs the main looper and then waits for the executor, so the
 * assertions see the list after the manager has handled each change. Lists are compared as strings
 * from types: here 2 is the speaker, a wired plug with microphone shows as 3, one without as 4,
 * and a connected headset as 7.
 */
package com.zalsalin.voice.devicemanagement.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelper;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelper;
import com.zalsalin.voice.devicemanagement.common.OsUsbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioDevicesManagerTest {
    private Application mApp;
    private AudioManager mAudioManager;
    /**
     * Created fresh for each test and shut down in tearDown, so no manager task outlives its test.
     */
    private ScheduledExecutorService mExecutor;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        mAudioManager = mApp.getSystemService(AudioManager.class);
        mExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    @After
    public void tearDown() throws InterruptedException {
        mExecutor.shutdownNow();
        // Waiting for termination keeps a late task from one test from running into the next.
        mExecutor.awaitTermination(5, TimeUnit.SECONDS);
    }

    private AudioDevicesManager create() {
        return new AudioDevicesManager(new NLog(), new OsAudioManagerHelper(mApp), new OsBluetoothHelper(mApp), new OsUsbHelper(mApp), mExecutor);
    }

    /** The types of the list in order, the active one marked with '*'. */
    private static String types(List<AudioDeviceInfo> devices) {
        StringBuilder types = new StringBuilder();
        for (AudioDeviceInfo device : devices) {
            // For example, an active wired device followed by the speaker gives "3*,2".
            types.append(types.length() > 0 ? "," : "").append(device.type()).append(device.isActive() ? "*" : "");
        }
        return types.toString();
    }

    /** Delivers the broadcasts, then waits for the observers they posted to the executor. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The executor runs tasks in order on one thread, so once this empty task finishes, every
        // task queued before it has run; the 5 s bound turns a hang into a failure.
        mExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    private void plugWired(int state, int microphone) throws Exception {
        // The broadcast is sticky, so a manager created afterwards still reads the plug state,
        // which createEnumeratesTheDevicesPluggedBefore relies on.
        mApp.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone).putExtra("name", "Wired"));
        settle();
    }

    private void bluetoothHeadset(int state) throws Exception {
        BluetoothDevice device = mApp.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Headset");
        mApp.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        settle();
    }

    private void scoAudio(int state) throws Exception {
        // Sticky as well, so the last SCO state stays visible to later reads.
        mApp.sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        settle();
    }

    @Test
    public void createEnumeratesTheDevicesPluggedBefore() throws Exception {
        plugWired(1, 1);
        // The wired device takes the place of entry 1 and becomes active.
        assertEquals("3*,2", types(create().getDevices()));
    }

    @Test
    public void listFollowsWiredAndBluetoothDevices() throws Exception {
        AudioDevicesManager manager = create();
        // With nothing plugged, the list has two entries, with 1 active.
        assertEquals("1*,2", types(manager.getDevices()));
        manager.startObserving();
        plugWired(1, 1);
        assertEquals("3*,2", types(manager.getDevices()));
        plugWired(1, 0);
        // The same plug without a microphone gives type 4 in the same place.
        assertEquals("4*,2", types(manager.getDevices()));
        plugWired(0, 0);
        assertEquals("1*,2", types(manager.getDevices()));
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        // A connected headset is appended, but it does not take the active route.
        assertEquals("1*,2,7", types(manager.getDevices()));
        bluetoothHeadset(BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("1*,2", types(manager.getDevices()));
    }

    @Test
    public void observerHearsOnlyChangedLists() throws Exception {
        AudioDevicesManager manager = create();
        List<List<AudioDeviceInfo>> heard = new CopyOnWriteArrayList<>();
        // The observer is registered under this test object, and each list it receives is kept.
        manager.addObserver(this, heard::add);
        manager.startObserving();
        plugWired(1, 1);
        plugWired(1, 1);
        // The second, identical plug leaves the list unchanged, so only one notification is
        // expected.
        assertEquals(1, heard.size());
        assertEquals("3*,2", types(heard.get(0)));
    }

    @Test
    public void startAndStopObservingTheOs() throws Exception {
        AudioDevicesManager manager = create();
        manager.startObserving();
        // a route changed outside the manager is seen by the poll
        mAudioManager.setSpeakerphoneOn(true);
        // The speakerphone is set on AudioManager with no broadcast, so the loop waits up to 30 ×
        // 100 ms for the manager's poll to see it.
        for (int i = 0; i < 30 && !types(manager.getDevices()).equals("1,2*"); i++) {
            Thread.sleep(100);
        }
        assertEquals("1,2*", types(manager.getDevices()));
        manager.stopObserving();
        plugWired(1, 1);
        mAudioManager.setSpeakerphoneOn(false);
        // After stopObserving, neither the plug nor the speaker change may reach the list, even
        // after more than a second.
        Thread.sleep(1100);
        assertEquals("1,2*", types(manager.getDevices()));
    }

    @Test
    public void routesToSpeakerEarpieceAndWired() throws Exception {
        AudioDevicesManager manager = create();
        // Routes 3 and 5 are not in the list yet, so both are refused.
        assertFalse(manager.setAudioRoute(3));
        assertFalse(manager.setAudioRoute(5));
        assertTrue(manager.setAudioRoute(2));
        assertTrue(mAudioManager.isSpeakerphoneOn());
        assertEquals("1,2*", types(manager.getDevices()));
        assertTrue(manager.setAudioRoute(1));
        assertFalse(mAudioManager.isSpeakerphoneOn());
        assertEquals("1*,2", types(manager.getDevices()));
        manager.startObserving();
        plugWired(1, 1);
        // Switching to the speaker first means that choosing wired (3) has to turn the
        // speakerphone back off.
        manager.setAudioRoute(2);
        assertTrue(manager.setAudioRoute(3));
        assertFalse(mAudioManager.isSpeakerphoneOn());
        assertEquals("3*,2", types(manager.getDevices()));
    }

    @Test
    public void routesToBluetoothScoAndDropsItWhenTheLinkGoes() throws Exception {
        // Lets Robolectric report SCO as available outside a call.
        shadowOf(mAudioManager).setIsBluetoothScoAvailableOffCall(true);
        AudioDevicesManager manager = create();
        manager.startObserving();
        manager.setAudioRoute(2);
        bluetoothHeadset(BluetoothProfile.STATE_CONNECTED);
        // the SCO link the OS reports once startBluetoothSco has run, sent first so the poll agrees
        scoAudio(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertTrue(manager.setAudioRoute(7));
        assertFalse(mAudioManager.isSpeakerphoneOn());
        assertTrue(mAudioManager.isBluetoothScoOn());
        assertEquals("1,2,7*", types(manager.getDevices()));
        // When the link drops, AudioManager must report SCO as off.
        scoAudio(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertFalse(mAudioManager.isBluetoothScoOn());
    }

    @Test
    public void destroyTurnsRoutingOffAndEmptiesTheList() {
        AudioDevicesManager manager = create();
        manager.setAudioRoute(2);
        // destroy must undo the speaker route and empty the list, and any later route request is
        // refused, leaving the speaker off.
        manager.destroy();
        assertFalse(mAudioManager.isSpeakerphoneOn());
        assertEquals("", types(manager.getDevices()));
        assertFalse(manager.setAudioRoute(2));
        assertFalse(mAudioManager.isSpeakerphoneOn());
    }
}
