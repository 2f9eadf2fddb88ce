/*
 * Tests the SDK's handling of Ada's own media and of remote media on a simulated device. Before
 * each test, Robolectric grants the audio and camera permissions and registers a front camera, a
 * back camera and a proximity sensor, and then Ada's session and Bob are opened. joinWithBob
 * creates a conference, lets Bob join first, joins Ada with the given constraints and clears the
 * heard list, so assertions see only the events of the test's own calls. Results are checked
 * through the SDK's state, the audio and video states and refused permissions the app hears, the
 * SDP the server pushes to Bob in its next offer, and the backend's records. Further tests cover
 * screen sharing with an Intent and with a custom capturer, changes to remote media driven by
 * Bob's REST calls, camera switching, attaching to a sink, and the proximity wake lock.
 */
package com.calvofen.sdk.services;

import static com.calvofen.SdkTests.await;
import static com.calvofen.SdkTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.PowerManager;

import com.calvofen.CalvofenSDK;
import com.calvofen.SdkTests;
import com.calvofen.SdkTests.RemoteParticipant;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.utils.VideoCapturerBundle;
import com.calvofen.android.media.utils.VideoCapturerProvider;
import com.calvofen.backend.Backend;
import com.calvofen.backend.Conferences;
import com.calvofen.sdk.events.error.PermissionRefusedEvent;
import com.calvofen.sdk.events.promises.PromisePermissionRefusedEventException;
import com.calvofen.sdk.events.v2.AudioStateEvent;
import com.calvofen.sdk.events.v2.VideoStateEvent;
import com.calvofen.sdk.media.audio.AudioRoute;
import com.calvofen.sdk.media.constraints.Constraints;
import com.calvofen.sdk.services.builders.ConferenceJoinOptions;
import com.calvofen.sdk.services.media.MediaState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

/**
 * Ada's media through the SDK, in a conference with Bob (another device, on the backend
 * stand-in); the device has a front and a back camera and a proximity sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServicesTest {
    private static Backend backend;
    private final Heard subscriber = new Heard();
    /**
     * Alias of the subscriber's list, read directly by the assertions.
     */
    private final List<Object> heard = subscriber.heard;
    private ConferenceService conferences;
    private String ada;
    private RemoteParticipant bob;

    /**
     * The states of Ada's audio and video, and the refused permissions, as an app hears them.
     */
    public static class Heard {
        /**
         * Audio and video entries are prefixed, so both state streams can be checked in one
         * ordered list.
         */
        final List<Object> heard = new CopyOnWriteArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(AudioStateEvent event) {
            heard.add("audio " + event.mediaState);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(VideoStateEvent event) {
            heard.add("video " + event.mediaState);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(PermissionRefusedEvent event) {
            // The permission is stored as is, so it compares equal to
            // PermissionRefusedEvent.Permission values.
            heard.add(event.permission);
        }
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = SdkTests.startBackend();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.shutdown();
    }

    @Before
    public void openSessions() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front; one test later denies CAMERA itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Two cameras, front under id 0 and back under id 1, give switchCamera a second camera to
        // go to.
        camera(context, "0", CameraCharacteristics.LENS_FACING_FRONT);
        camera(context, "1", CameraCharacteristics.LENS_FACING_BACK);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(1); // reads 0 when near, its maximum range when far
        // Added to the sensor manager, so the SDK finds it as the default proximity sensor.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(proximity);

        ada = SdkTests.openAdaSession(backend, subscriber);
        conferences = CalvofenSDK.conference();
        bob = new RemoteParticipant(backend, "Bob", "bob-1");
    }

    private static void camera(Context context, String id, int facing) {
        // Fresh characteristics with only the lens facing set, registered with the camera manager
        // under the given id.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    @After
    public void closeSessions() throws Throwable {
        SdkTests.closeAdaSession(subscriber);
        bob.close();
    }

    /**
     * Ada joins a conference that Bob joined first, as the options say.
     */
    private String joinWithBob(Constraints constraints) throws Throwable {
        String id = await(conferences.create(null, null, null)).getId();
        bob.join(id);
        // Join options built from the conference the service just created, with only the
        // constraints changed.
        await(conferences.join(id, new ConferenceJoinOptions.Builder(conferences.getConferenceInformation(id).getConference())
                .setConstraints(constraints).build()));
        // Clearing after the join drops the states the join itself caused.
        heard.clear();
        return id;
    }

    /**
     * The SDP of Ada's media in the next offer the server pushes to Bob.
     */
    private String offeredToBob() throws Exception {
        // Takes Bob's next OfferCreated event, so each call must follow one renegotiation of Ada's
        // media.
        return bob.next("OfferCreated").getJSONObject("description").getString("sdp");
    }

    private MediaStream camera(String participantId) {
        // Assumes Bob is already known to the SDK; a null participant would throw here.
        return conferences.findParticipantById(participantId).streamsHandler().getFirst(MediaStreamType.Camera);
    }

    @Test
    public void aJoinWithoutAudioStartsItLater() throws Throwable {
        // Constraints(false) joins without audio, so audio starts as STOPPED.
        String id = joinWithBob(new Constraints(false));
        assertEquals(MediaState.STOPPED, conferences.getCurrentConference().getAudioState());

        assertTrue(await(conferences.startAudio()));
        // The answer stored for Ada's own offer now carries a track id ending in "-audio".
        assertTrue(backend.conferences.find(id).participant(ada).answers.get(ada).contains("-audio\r\n"));
    }

    @Test
    public void stopsAndStartsOwnAudio() throws Throwable {
        joinWithBob(new Constraints());
        assertEquals(MediaState.STARTED, conferences.getCurrentConference().getAudioState());

        assertTrue(await(conferences.stopAudio()));
        // Each stop or start renegotiates and pushes a new offer to Bob; the msid line names Ada's
        // stream and then her audio track.
        assertFalse(offeredToBob().contains("msid:" + ada + " " + ada + "-audio"));
        assertTrue(await(conferences.startAudio()));
        assertTrue(offeredToBob().contains("msid:" + ada + " " + ada + "-audio"));
        assertEquals(List.of("audio STOPPING", "audio STOPPED", "audio STARTING", "audio STARTED"), heard);
        try {
            // A second start while already started rejects and leaves the state STARTED.
            await(conferences.startAudio());
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(MediaState.STARTED, conferences.getCurrentConference().getAudioState());
        }
    }

    @Test
    public void startsAndStopsOwnVideo() throws Throwable {
        String id = joinWithBob(new Constraints());

        assertTrue(await(conferences.startVideo(true)));
        assertTrue(offeredToBob().contains("msid:" + ada + " " + ada + "-video"));
        // After the start, the server forwards Ada's video to Bob.
        assertTrue(backend.conferences.find(id).participant(bob.id).forwarded.contains(ada));
        assertTrue(await(conferences.stopVideo()));
        assertFalse(offeredToBob().contains(ada + "-video"));
        assertEquals(List.of("video STARTING", "video STARTED", "video STOPPING", "video STOPPED"), heard);
    }

    @Test
    public void aJoinWithVideoSendsItUntilStopped() throws Throwable {
        // Default constraints with video switched on, so the join itself starts the camera.
        Constraints withVideo = new Constraints();
        withVideo.video = true;
        String id = joinWithBob(withVideo);

        assertEquals(MediaState.STARTED, conferences.getCurrentConference().getVideoState());
        assertTrue(backend.conferences.find(id).participant(ada).sendsVideo);
        assertTrue(await(conferences.stopVideo()));
        assertFalse(backend.conferences.find(id).participant(ada).sendsVideo);
        // The join's own events were cleared, so only the stop's states remain.
        assertEquals(List.of("video STOPPING", "video STOPPED"), heard);
    }

    @Test
    public void startingVideoWithoutTheCameraPermissionRejects() throws Throwable {
        joinWithBob(new Constraints());
        // The camera is denied only after joining, so only startVideo meets the refusal.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        try {
            await(conferences.startVideo(true));
            fail();
        } catch (PromisePermissionRefusedEventException expected) {
            // The app hears a single refusal and no video state at all.
            assertEquals(List.of(PermissionRefusedEvent.Permission.CAMERA), heard);
        }
    }

    @Test
    public void aCameraThatDoesNotOpenLeavesTheVideoStopped() throws Throwable {
        joinWithBob(new Constraints());
        CalvofenSDK.mediaDevice().getMedia().startVideo(null); // the camera runs: a start can not open it again

        // When the camera cannot open, startVideo resolves false rather than rejecting, and the
        // state falls back to STOPPED.
        assertFalse(await(conferences.startVideo(true)));
        assertEquals(MediaState.STOPPED, conferences.getCurrentConference().getVideoState());
        assertFalse(await(conferences.startVideo(true))); // not refused as pending
        // Each failed attempt emits STARTING and then STOPPED.
        assertEquals(List.of("video STARTING", "video STOPPED", "video STARTING", "video STOPPED"), heard);
    }

    @Test
    public void stopsAndStartsARemoteParticipantsAudioAndVideo() throws Throwable {
        joinWithBob(new Constraints());
        // Waits until Bob's forwarded video has reached Ada.
        idleUntil(() -> null != camera(bob.id) && 1 == camera(bob.id).videoTracks().size());

        // Stopping a remote participant's video removes the track from Ada's copy of his stream;
        // the stream stays because his audio remains.
        assertTrue(await(conferences.stopVideo(conferences.findParticipantById(bob.id))));
        idleUntil(() -> camera(bob.id).videoTracks().isEmpty());
        assertTrue(await(conferences.startVideo(conferences.findParticipantById(bob.id))));
        idleUntil(() -> 1 == camera(bob.id).videoTracks().size());

        // The same for audio: the track goes and comes back, and the stream is kept.
        assertTrue(await(conferences.stopAudio(conferences.findParticipantById(bob.id))));
        idleUntil(() -> camera(bob.id).audioTracks().isEmpty());
        assertTrue(await(conferences.startAudio(conferences.findParticipantById(bob.id))));
        idleUntil(() -> 1 == camera(bob.id).audioTracks().size());
    }

    @Test
    public void sharesTheScreenWithEachCapturerAndStops() throws Throwable {
        String id = joinWithBob(new Constraints());
        ScreenShareService screenShare = CalvofenSDK.screenShare();

        // A screen share from a projection Intent at 1280 by 720; Bob's offer then carries a
        // slides content line.
        assertTrue(await(screenShare.startScreenShare(new Intent(), 1280, 720)));
        assertTrue(offeredToBob().contains("a=content:slides\r\na=ssrc:"));
        assertTrue(await(screenShare.stopScreenShare()));
        assertFalse(offeredToBob().contains(ada + "-screen"));

        // A capturer that does nothing, enough for the SDK to build a screen track.
        VideoCapturer capturer = new VideoCapturer() {
            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            }

            public void startCapture(int width, int height, int frameRate) {
            }

            public void stopCapture() {
            }

            public void dispose() {
            }
        };
        // Returns the same no-op capturer for any name, and needs no work when a capturer is
        // disposed.
        VideoCapturerProvider provider = new VideoCapturerProvider() {
            public VideoCapturerBundle createVideoCapturer(String name) {
                return new VideoCapturerBundle(capturer, 640, 480, 15);
            }

            public void onVideoCapturerDisposed(VideoCapturer videoCapturer) {
            }
        };
        assertTrue(await(screenShare.startScreenShare(provider)));
        // A capturer-based share shows up under Ada's "-screen" stream id.
        assertTrue(offeredToBob().contains("msid:" + ada + "-screen"));
        assertTrue(await(screenShare.stopScreenShare()));
        assertFalse(conferences.getCurrentConference().isScreenShareOn());
        assertFalse(await(screenShare.stopScreenShare())); // nothing left to stop

        // the server takes the share; before Ada answers (the main looper waits) it has her off air
        // and refuses the answer: the share is undone
        Conferences.Participant onServer = backend.conferences.find(id).participant(ada);
        List<Throwable> refused = new CopyOnWriteArrayList<>();
        // Not awaited: the error callback collects the rejection while the test changes the
        // server's state in the middle of the start.
        screenShare.startScreenShare(provider).error(refused::add);
        while (!onServer.sendsScreen) Thread.sleep(10);
        // With Ada marked as left, the server refuses her answer.
        onServer.status = Conferences.LEFT;
        idleUntil(() -> !refused.isEmpty());
        // Restored so that later calls, and leaving at the end, find Ada on air again.
        onServer.status = Conferences.ON_AIR;
        // The refused start leaves no share on.
        assertFalse(conferences.getCurrentConference().isScreenShareOn());
    }

    @Test
    public void followsAnotherParticipantsOwnMedia() throws Throwable {
        String id = joinWithBob(new Constraints());
        // REST paths that Bob posts to the backend as himself.
        String screenShare = "v1/conferences/" + id + "/screenshare/";

        bob.post(screenShare + "start", new JSONObject()); // the server offers Bob's media anew to Ada
        // Bob's screen share arrives as a separate ScreenShare stream, alongside his camera.
        idleUntil(() -> null != conferences.findParticipantById(bob.id).streamsHandler().getFirst(MediaStreamType.ScreenShare));
        bob.post(screenShare + "stop", new JSONObject());
        idleUntil(() -> null == conferences.findParticipantById(bob.id).streamsHandler().getFirst(MediaStreamType.ScreenShare));

        String media = "v1/conferences/" + id + "/participants/" + bob.id + "/media/";
        // Stopping Bob's video leaves his camera stream with audio only.
        bob.post(media + "stop", new JSONObject().put("video", true));
        idleUntil(() -> null != camera(bob.id) && camera(bob.id).videoTracks().isEmpty());
        // Once his audio also stops, the stream has no tracks and disappears.
        bob.post(media + "stop", new JSONObject().put("audio", true));
        idleUntil(() -> null == camera(bob.id));
        // Starting audio alone brings the stream back, without video.
        bob.post(media + "start", new JSONObject().put("audio", true));
        idleUntil(() -> null != camera(bob.id) && 1 == camera(bob.id).audioTracks().size());
    }

    @Test
    public void switchesTheCamera() throws Throwable {
        joinWithBob(new Constraints());
        // Video is started first, so the camera is running when it is switched.
        await(conferences.startVideo(true));

        assertFalse(await(CalvofenSDK.mediaDevice().switchCamera())); // to the back camera
        // The second switch resolves true, unlike the first.
        assertTrue(await(CalvofenSDK.mediaDevice().switchCamera()));
    }

    @Test
    public void attachesARemoteStreamToASink() throws Throwable {
        joinWithBob(new Constraints());
        idleUntil(() -> null != camera(bob.id));
        MediaDeviceService mediaDevice = CalvofenSDK.mediaDevice();

        VideoSink sink = new VideoSink() {
        };
        assertNotNull(mediaDevice.getEglContext());
        // Attaching and detaching a remote stream both resolve true once an EGL context exists.
        assertTrue(mediaDevice.attachMediaStream(camera(bob.id), sink));
        assertTrue(mediaDevice.unAttachMediaStream(sink));
    }

    @Test
    public void theSensorsAreHeldDuringACallAndReleasedAfter() throws Throwable {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Captured before joining, so this lock already exists when Ada's session opens.
        PowerManager.WakeLock screenOff = ShadowPowerManager.getLatestWakeLock(); // the proximity's
        joinWithBob(new Constraints());

        // Routing audio to the phone registers exactly one sensor listener.
        CalvofenSDK.audio().setAudioRoute(AudioRoute.ROUTE_PHONE);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        Sensor proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 1, a reading of 1 means far, so the screen lock stays released.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{1}).build()); // far
        assertFalse(screenOff.isHeld());
        // Readings of 0 mean near; after them the lock that turns the screen off is held.
        for (int near = 0; near < 2; near++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        }
        assertTrue(screenOff.isHeld());

        await(conferences.leave());
        // Leaving removes the listener, but later, hence the wait; the lock is then released.
        idleUntil(() -> shadowOf(sensors).getListeners().isEmpty());
        assertFalse(screenOff.isHeld());
    }
}
