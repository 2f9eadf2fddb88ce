/*
 * Tests MediaSDK under Robolectric by feeding it a hand-built SDP offer with audio, video and
 * screen sections and reading the direction that the answer gives each section. setUp must run
 * first. It clears the promise handler, sets the local user id and registers one front camera "0"
 * with the shadow camera manager. Every engine made by create is kept in engines, so tearDown can
 * stop it. Each stream-listener callback is turned into a string and queued in heard, where next
 * reads it with a five-second wait. answer runs the whole offer/answer path for peer "peer", and
 * direction reads one section's direction out of the answer.
 */
package com.calvofen.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;

import com.calvofen.android.media.MediaEngine;
import com.calvofen.android.media.MediaStream;
import com.calvofen.android.media.SdpCandidate;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.promise.Promise;
import com.calvofen.sdk.authent.models.DeviceType;
import com.calvofen.sdk.json.JoinParameters;
import com.calvofen.sdk.media.camera.CameraCapturerProvider;
import com.calvofen.sdk.media.peer.PendingPeerOperation;
import com.calvofen.sdk.media.peer.SdpMessage;
import com.calvofen.sdk.media.peer.Type;
import com.calvofen.sdk.preferences.CalvofenPreferences;
import com.calvofen.stats.LocalStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemClock;
import org.webrtc.ScreenCapturerAndroid;

@RunWith(RobolectricTestRunner.class)
public class MediaSDKTest {
    /**
     * The %s is filled by offer with a direction attribute. The msid puts this audio and the video
     * section below into the same "remote-stream", which arrives as one Camera stream with 1 audio
     * and 1 video track.
     */
    private static final String AUDIO = "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=%s\r\n"
            + "a=rtpmap:111 opus/48000/2\r\na=msid:remote-stream remote-audio\r\n";
    private static final String VIDEO = "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=%s\r\n"
            + "a=rtpmap:96 VP8/90000\r\na=msid:remote-stream remote-video\r\n";
    /**
     * The screen section has its own msid "remote-screen" and a=content:slides.
     * remoteStreamsReachTheStreamListener expects it to surface as a separate ScreenShare stream
     * with no audio track.
     */
    private static final String SCREEN = "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:screen\r\na=%s\r\n"
            + "a=content:slides\r\na=ssrc:7 msid:remote-screen remote-screen-video\r\n";

    /**
     * A blocking queue, because the engine calls the listener from its own thread while the test
     * thread waits in next.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Every engine built by create, stopped again in tearDown. An engine a test already stopped is
     * stopped a second time, which stopsAndReleases shows still resolves true.
     */
    private final List<MediaSDK> engines = new ArrayList<>();
    private Application app;

    /**
     * Each callback becomes a fixed prefix plus the peer id or describe(stream), so tests can
     * check events in order with plain string equality.
     */
    private final MediaEngine.StreamListener listener = new MediaEngine.StreamListener() {
        public void onShutdown() { heard.add("shutdown"); }
        public void onPeerConnectionError(String peerId, Throwable throwable) { heard.add("error " + peerId); }
        public void onStreamAdded(String peerId, MediaStream stream) { heard.add("added " + describe(stream)); }
        public void onStreamUpdated(String peerId, MediaStream stream) { heard.add("updated " + describe(stream)); }
        public void onStreamRemoved(String peerId) { heard.add("removed " + peerId); }
        public void onScreenStreamAdded(String peerId, MediaStream stream) { heard.add("screen added " + describe(stream)); }
        public void onScreenStreamRemoved(String peerId) { heard.add("screen removed " + peerId); }
        public void onIceCandidateDiscovered(String peerId, SdpCandidate[] candidates) {
            // Gives the batch size and, for a non-empty batch, the first candidate's mid and sdp.
            // An empty batch reads "candidates peer 0", which
            // answersAnOfferThroughOnSessionCreated takes as the end of gathering.
            heard.add("candidates " + peerId + " " + candidates.length
                    + (candidates.length > 0 ? " " + candidates[0].sdpMid + " " + candidates[0].sdp : ""));
        }
    };

    /**
     * Peer id, label, type and audio/video track counts. For example, the first remote stream
     * reads "peer remote-stream Camera 1/1".
     */
    private static String describe(MediaStream stream) {
        return stream.peerId() + " " + stream.label() + " " + stream.getType()
                + " " + stream.audioTracks().size() + "/" + stream.videoTracks().size();
    }

    /**
     * Each argument is a direction such as "sendrecv", "recvonly" or "inactive", put into the a=%s
     * line of its section. All three sections are bundled under one transport.
     */
    private static String offer(String audio, String video, String screen) {
        return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE audio video screen\r\n"
                + String.format(AUDIO, audio) + String.format(VIDEO, video) + String.format(SCREEN, screen);
    }

    /**
     * Every section is sendrecv, so the direction of each answer section depends only on what
     * local media the engine is sending.
     */
    private static final String OFFER = offer("sendrecv", "sendrecv", "sendrecv");

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Promise.setHandler(null); // promises settle on the engine's thread, not the main looper
        CalvofenPreferences.init(app, null);
        CalvofenPreferences.setId("local-user");
        // The engine sees a single front-facing camera "0". startsAndStopsTheCamera relies on it
        // when startVideo(null) succeeds.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", front);
    }

    @After
    public void tearDown() throws Exception {
        // stop is called on every engine a test created, including ones already stopped, so no
        // engine's thread or capturer carries over into the next test.
        for (MediaSDK media : engines) stop(media);
    }

    private MediaSDK create(boolean audio, boolean video, boolean megaphone) throws Exception {
        // The conference id is fixed as "conference-1". audio, video and megaphone are passed
        // straight through; createsTheEngineForAConference expects megaphone to switch the
        // speakerphone on.
        MediaSDK media = new MediaSDK(app, "conference-1", new CameraCapturerProvider(app), listener,
                audio, video, megaphone, null);
        engines.add(media);
        return media;
    }

    private static boolean stop(MediaSDK media) throws Exception {
        BlockingQueue<Boolean> result = new LinkedBlockingQueue<>();
        // The result is queued from then, because with no promise handler the promise settles on
        // the engine's thread rather than the test thread.
        media.stop().then(result::add);
        // If the stop does not settle within five seconds, poll gives null, and unboxing it to
        // boolean throws.
        return result.poll(5, TimeUnit.SECONDS);
    }

    private String next() throws InterruptedException {
        // Returns null after five seconds with no event. assertEquals then fails on it, and the
        // startsWith loop in answersAnOfferThroughOnSessionCreated throws.
        return heard.poll(5, TimeUnit.SECONDS);
    }

    /** The answer to the offer, as onSessionCreated hands it to a pending operation. */
    private static String answer(MediaSDK media, String offer) throws Exception {
        // Tests call answer several times on one engine. createPeerConnection for the same "peer"
        // must therefore still report true each time, and setPeerDescription reports success as
        // null.
        assertTrue(media.createPeerConnection("peer", true));
        assertNull(media.setPeerDescription("peer", 0, "offer", offer));
        BlockingQueue<SdpMessage> answers = new LinkedBlockingQueue<>();
        // The pending ANSWER operation is added before createAnswer, so it is already in place
        // when the engine produces the session description. Its listener then hands that
        // description over.
        PendingPeerOperation pending = new PendingPeerOperation(Type.ANSWER, "peer");
        pending.setListener(answers::add);
        media.addPendingOperation(pending);
        assertTrue(media.createAnswer("peer", true));
        SdpMessage answer = answers.poll(5, TimeUnit.SECONDS);
        assertEquals("answer", answer.getDescription().type);
        return answer.getDescription().sdp;
    }

    /** The direction of the answer's section of that mid. */
    private static String direction(String sdp, String mid) {
        // The lookahead split keeps "m=" at the start of each media section; the first chunk is
        // the session header. Matching "a=mid:audio\r\n" with its line end keeps a mid that only
        // starts with the name from counting.
        for (String section : sdp.split("(?=m=)")) {
            Matcher matcher = Pattern.compile("a=(sendrecv|sendonly|recvonly|inactive)").matcher(section);
            if (section.contains("a=mid:" + mid + "\r\n") && matcher.find()) return matcher.group(1);
        }
        return null;
    }

    /** The live threads of capturers' texture helpers. */
    private static long capturerThreads() {
        // Tests compare this count before and after a capturer runs, to check that stopping the
        // capturer also ends its helper thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("VideoCapturerThread")).count();
    }

    @Test
    public void createsTheEngineForAConference() throws Exception {
        MediaSDK media = create(true, true, true);

        // local audio wanted: the microphone is not muted and sends; local video wanted: the camera runs
        assertFalse(media.isMuted());
        // The answer is read only after the isMuted check, so both checks see the engine exactly
        // as create left it with local audio and video wanted.
        String sdp = answer(media, OFFER);
        assertEquals("sendrecv", direction(sdp, "audio"));
        assertEquals("sendrecv", direction(sdp, "video"));
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertNotNull(media.getEglBase().getEglBaseContext());
        // Checks the SDP version that JoinParameters announces for an Android device, with the
        // remaining arguments false or null.
        assertEquals("SDP_V2", new JoinParameters(DeviceType.ANDROID, false, null, null).sdpVersion);
    }

    @Test
    public void startsAndStopsLocalAudio() throws Exception {
        MediaSDK media = create(false, false, false);

        // With no local audio the answer only receives. Starting and stopping the microphone flips
        // the same section between sendrecv and recvonly.
        assertEquals("recvonly", direction(answer(media, OFFER), "audio"));
        assertTrue(media.startAudio());
        assertEquals("sendrecv", direction(answer(media, OFFER), "audio"));
        assertTrue(media.stopAudio());
        assertEquals("recvonly", direction(answer(media, OFFER), "audio"));
    }

    @Test
    public void startsAndStopsTheCamera() throws Exception {
        MediaSDK media = create(true, false, false);
        long threads = capturerThreads();

        // An unknown camera id fails, and null picks the registered camera. A second start while
        // the camera runs, or a second stop once it is off, reports false.
        assertFalse(media.startVideo("no-such-camera"));
        assertTrue(media.startVideo(null));
        assertFalse(media.startVideo(null));
        assertEquals("sendrecv", direction(answer(media, OFFER), "video"));
        assertTrue(media.stopVideo());
        assertFalse(media.stopVideo());
        assertEquals("recvonly", direction(answer(media, OFFER), "video"));
        assertEquals(threads, capturerThreads());
    }

    @Test
    public void startsAndStopsAScreenCapturer() throws Exception {
        MediaSDK media = create(true, false, false);
        long threads = capturerThreads();

        // Capturers built from an empty Intent with no callback, at 1280x720 and 20. The second
        // start fails while the first is still running.
        assertTrue(media.startScreenCapturer(new ScreenCapturerAndroid(new Intent(), null), 1280, 720, 20));
        assertFalse(media.startScreenCapturer(new ScreenCapturerAndroid(new Intent(), null), 1280, 720, 20));
        assertEquals("sendrecv", direction(answer(media, OFFER), "screen"));
        assertTrue(media.stopScreenCapturer());
        assertFalse(media.stopScreenCapturer());
        assertEquals("recvonly", direction(answer(media, OFFER), "screen"));
        assertEquals(threads, capturerThreads());
    }

    @Test
    public void answersAnOfferThroughOnSessionCreated() throws Exception {
        MediaSDK media = create(true, false, false);

        answer(media, OFFER);
        // the candidates reach the stream listener, then the end of gathering as none
        String candidates;
        // Other events such as stream additions may come first, so events are skipped until the
        // first candidate batch. That batch holds three candidates, and it is followed by an empty
        // batch.
        do candidates = next(); while (!candidates.startsWith("candidates"));
        assertTrue(candidates, candidates.startsWith("candidates peer 3 "));
        assertEquals("candidates peer 0", next());
    }

    @Test
    public void remoteStreamsReachTheStreamListener() throws Exception {
        MediaSDK media = create(true, false, false);
        assertTrue(media.createPeerConnection("peer", true));

        assertNull(media.setPeerDescription("peer", 0, "offer", OFFER));
        assertEquals("added peer remote-stream Camera 1/1", next());
        assertEquals("screen added peer remote-screen ScreenShare 0/1", next());

        // With the remote video recvonly and the screen inactive, the camera stream is updated to
        // 1 audio and 0 video tracks, and the screen stream is removed.
        assertNull(media.setPeerDescription("peer", 0, "offer", offer("sendrecv", "recvonly", "inactive")));
        assertEquals("updated peer remote-stream Camera 1/0", next());
        assertEquals("screen removed peer", next());

        // When every section is inactive, the whole remote camera stream is removed for the peer.
        assertNull(media.setPeerDescription("peer", 0, "offer", offer("inactive", "inactive", "inactive")));
        assertEquals("removed peer", next());
    }

    @Test
    public void reportsStatsAndAlarms() throws Exception {
        MediaSDK media = create(true, false, false);
        // Before any peer has negotiated, the network alarm is UNKNOWN. After an answer, both
        // network alarms read GREEN.
        assertEquals(DvcSeverity.UNKNOWN, media.getAlarmsStatus().get(DvcAlarm.NETWORK_UP));
        answer(media, OFFER);

        assertEquals(DvcSeverity.GREEN, media.getAlarmsStatus().get(DvcAlarm.NETWORK_UP));
        assertEquals(DvcSeverity.GREEN, media.getAlarmsStatus().get(DvcAlarm.NETWORK_DOWN));
        assertEquals("peer", new LocalStats(media.getMediaStats("peer")).getUserId());
        // A peer with no connection gives stats that serialize to an empty JSON array rather than
        // null.
        assertEquals(0, new JSONArray(media.getMediaStats("nobody").toString()).length());
    }

    @Test
    public void stopsAndReleases() throws Exception {
        MediaSDK media = create(true, true, false);

        // After a stop, the engine reports itself released, refuses to start audio, and returns
        // null for stats and alarms.
        assertTrue(stop(media));
        assertEquals("shutdown", next());
        assertTrue(media.isReleased());
        assertFalse(media.startAudio());
        assertNull(media.getMediaStats("peer"));
        assertNull(media.getAlarmsStatus());

        // a second stop changes nothing, and the shared thread outlives the renderers' release
        assertTrue(stop(media));
        // The clock is moved six seconds on. A new engine can then still open a peer connection,
        // and no late event from the stopped engine arrives within 100 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        assertTrue(create(true, false, false).createPeerConnection("peer", false));
        assertNull(heard.poll(100, TimeUnit.MILLISECONDS));
    }
}
