/*
 * A single test drives the SDK through one app-like sequence and prints each step. A Printer
 * registered on the SDK's bus records the latest socket state and participant update. The test
 * polls these with idleUntil, which runs the main looper where the SDK delivers its events and
 * promises. Each SDK call returns a promise that await settles before the next step. The order
 * matters: the SDK is made and initialized before the session opens, Bob joins before Ada, Ada
 * leaves before Bob's socket closes, and the session closes last.
 */
package com.calvofen;

import static com.calvofen.SdkTests.await;
import static com.calvofen.SdkTests.idleUntil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.calvofen.backend.Backend;
import com.calvofen.sdk.events.v2.AudioStateEvent;
import com.calvofen.sdk.events.v2.VideoStateEvent;
import com.calvofen.sdk.services.conference.information.ConferenceInformation;
import com.calvofen.sdk.events.sdk.ConferenceStatusUpdatedEvent;
import com.calvofen.sdk.events.sdk.SocketStateChangeEvent;
import com.calvofen.sdk.json.ParticipantInfo;
import com.calvofen.sdk.json.ParticipantUpdated;
import com.calvofen.sdk.models.Conference;
import com.calvofen.sdk.models.Participant;
import com.calvofen.sdk.models.v2.ChatMessage;
import com.calvofen.sdk.services.authenticate.WebSocketState;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The conferencing SDK as an app uses it, against the backend stand-in: open a session, hear the
 * SDK's events, create a conference, join it with another participant, send a chat message, leave
 * it, close the session.
 */
@RunWith(RobolectricTestRunner.class)
public class CalvofenSDKExample {

    /**
     * Prints every event it hears. It keeps the latest socket state and the latest participant
     * update in volatile fields, so the test thread, polling them in idleUntil, sees writes made
     * on whichever thread the bus delivers on.
     */
    public static class Printer {
        volatile WebSocketState socket;
        volatile ParticipantUpdated update;

        @Subscribe
        public void on(SocketStateChangeEvent event) {
            socket = event.state;
            System.out.println("heard: socket " + event.state);
        }

        @Subscribe
        public void on(ConferenceStatusUpdatedEvent event) {
            System.out.println("heard: conference " + event.conferenceAlias + " " + event.state);
        }

        @Subscribe
        public void on(AudioStateEvent event) {
            System.out.println("heard: audio " + event.mediaState);
        }

        @Subscribe
        public void on(VideoStateEvent event) {
            System.out.println("heard: video " + event.mediaState);
        }

        @Subscribe
        public void on(ParticipantUpdated event) {
            update = event;
            System.out.println("heard: " + event.getType() + ", status " + event.status);
        }
    }

    @Test
    public void openAndCloseASession() throws Throwable {
        Backend backend = SdkTests.startBackend();
        try {
            SdkTests.resetSdk(); // the test suite runs in one process, which keeps one SDK
            // the device: a front camera, and the app holds the microphone and camera permissions
            CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
            // Marks the shadowed camera as front-facing before it is registered with the camera
            // manager.
            shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", front);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
            // setApplication makes the SDK and initialize gives it the app credentials. Opening a
            // session before initialize is rejected.
            CalvofenSDK.setApplication(RuntimeEnvironment.getApplication());
            CalvofenSDK.initialize("app-key", "app-secret");
            Printer printer = new Printer();
            // Registered before the session opens, so the socket's CONNECTED event is not missed.
            // A missed event would leave idleUntil waiting until its 20 s limit.
            CalvofenSDK.instance().register(printer);

            await(CalvofenSDK.session().open(new ParticipantInfo("Ada", "ada-1", null)));
            String id = CalvofenSDK.session().getParticipantId();
            System.out.println("logged in as " + id);
            idleUntil(() -> WebSocketState.CONNECTED == printer.socket);

            ParticipantUpdated update = new ParticipantUpdated();
            update.status = "ON_AIR";
            // The backend pushes a participant update down Ada's socket; the wait below ends once
            // the bus has delivered it to the Printer.
            backend.sockets.push(id, update);
            idleUntil(() -> null != printer.update);

            // Creates the conference under an alias, with the other two arguments left null.
            Conference conference = await(CalvofenSDK.conference().create("example-conference", null, null));
            // The try-with-resources closes Bob's socket after Ada has left the conference.
            try (SdkTests.RemoteParticipant bob = new SdkTests.RemoteParticipant(backend, "Bob", "bob-1")) {
                bob.join(conference.getId()); // another device's participant, on the stand-in
                // Bob is already in the conference when Ada joins, so the participant list read
                // after her join is expected to hold both of them.
                await(CalvofenSDK.conference().join(conference.getId()));
                for (Participant participant : conference.getParticipants()) {
                    // Labels each participant by matching ids with Ada's and Bob's; any other id
                    // prints as "?".
                    String who = id.equals(participant.getId()) ? "Ada" : bob.id.equals(participant.getId()) ? "Bob" : "?";
                    System.out.println("participant " + who + " " + participant.getId() + " " + participant.getStatus());
                }
                ConferenceInformation information = CalvofenSDK.conference().getCurrentConference();
                // The same information object is printed again after the media calls below, to
                // show the audio and video states before and after.
                System.out.println("audio " + information.getAudioState() + ", video " + information.getVideoState());
                System.out.println("video started: " + await(CalvofenSDK.conference().startVideo(true)));
                System.out.println("audio stopped: " + await(CalvofenSDK.conference().stopAudio())
                        + ", started again: " + await(CalvofenSDK.conference().startAudio()));
                System.out.println("audio " + information.getAudioState() + ", video " + information.getVideoState());
                await(CalvofenSDK.chat().sendMessage(conference, new ChatMessage("Hello Bob")));
                // next waits up to 5 s for a ConferenceMessageReceived event on Bob's socket and
                // skips any other events it pushed.
                System.out.println("Bob received: " + bob.next("ConferenceMessageReceived").getString("message"));
                System.out.println("left: " + await(CalvofenSDK.conference().leave()));
            }

            // Closing the session must end in a CLOSED socket state on the bus before the Printer
            // is unregistered.
            System.out.println("logged out: " + await(CalvofenSDK.session().close()));
            idleUntil(() -> WebSocketState.CLOSED == printer.socket);
            CalvofenSDK.instance().unregister(printer);
        } finally {
            // Shut down in finally, so the backend's port is freed for the next test class that
            // starts a backend, even when a step fails.
            backend.shutdown();
        }
    }
}
