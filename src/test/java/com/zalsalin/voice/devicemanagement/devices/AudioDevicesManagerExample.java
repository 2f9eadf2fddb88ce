/*
 * Runs the manager once against Robolectric's OS services, printing its device list before and
 * after asking for route 2, the speaker, and then destroying it. Nothing is asserted, so the run
 * fails only if a call throws.
 */
package com.zalsalin.voice.devicemanagement.devices;

import android.app.Application;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.common.OsAudioManagerHelper;
import com.zalsalin.voice.devicemanagement.common.OsBluetoothHelper;
import com.zalsalin.voice.devicemanagement.common.OsUsbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The README example: creates the manager, lists the devices, routes the audio to the speaker and
 * lists them again.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDevicesManagerExample {

    @Test
    public void routeToSpeaker() {
        Application app = RuntimeEnvironment.getApplication();
        // A single-thread scheduler handed to the manager; it is created here and has to be shut
        // down here.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try {
            AudioDevicesManager manager = new AudioDevicesManager(new NLog(), new OsAudioManagerHelper(app), new OsBluetoothHelper(app), new OsUsbHelper(app), executor);
            print("Devices before", manager.getDevices());
            // setAudioRoute returns whether the route was taken, and the value is printed as it
            // is.
            System.out.println("setAudioRoute(2 = speaker) -> " + manager.setAudioRoute(2));
            print("Devices after", manager.getDevices());
            manager.destroy();
        } finally {
            // finally shuts the executor down whether or not a manager call threw.
            executor.shutdownNow();
        }
    }

    private static void print(String title, List<AudioDeviceInfo> devices) {
        System.out.println(title + ":");
        for (AudioDeviceInfo device : devices) {
            System.out.println("  " + device);
        }
    }
}
