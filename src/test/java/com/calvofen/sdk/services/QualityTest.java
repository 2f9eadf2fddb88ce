/*
 * Covers the local stats service and the quality indicators while the SDK's user shares a
 * conference with a remote participant. Tests drive time through Robolectric's main looper:
 * fetchPeriodsPass advances it by whole fetch periods so auto-fetch ticks run. idleUntil waits on
 * what the Heard subscriber or the backend's telemetry log has collected. Two system properties
 * set for the quality test are cleared after each test, and auto-fetch is stopped, so no test
 * inherits them.
 */
package com.calvofen.sdk.services;

import static android.os.Looper.getMainLooper;
import static com.calvofen.SdkTests.await;
import static com.calvofen.SdkTests.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.calvofen.CalvofenSDK;
import com.calvofen.SdkTests;
import com.calvofen.SdkTests.RemoteParticipant;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.backend.Backend;
import com.calvofen.backend.Telemetry;
import com.calvofen.sdk.events.sdk.QualityIndicators;
import com.calvofen.sdk.json.ConferenceStats;
import com.calvofen.sdk.services.localstats.events.LocalStatsEvent;
import com.calvofen.stats.LocalStats;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ada, the SDK's participant, in a conference with Bob, another device's: her local stats, the
 * call quality and the telemetry her SDK sends.
 */
@RunWith(RobolectricTestRunner.class)
public class QualityTest {
    /**
     * The quality test sets these system properties and expects the reported quality to fall;
     * closeSessions clears both, since system properties last for the whole process.
     */
    private static final String DOWNLINK_LOSS = "mediaengine.loss.down";
    private static final String UPLINK_LOSS = "mediaengine.loss.up";
    private static Backend backend;
    private final Heard subscriber = new Heard();
    private ConferenceService conferences;
    private LocalStatsService localStats;
    private String ada;
    private RemoteParticipant bob;

    /**
     * What the app hears: the stats fetched and the quality indicators.
     */
    public static class Heard {
        final List<LocalStatsEvent> fetched = new CopyOnWriteArrayList<>();
        final List<Float> qualities = new CopyOnWriteArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(LocalStatsEvent event) {
            fetched.add(event);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(QualityIndicators event) {
            qualities.add(event.mos);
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ada = SdkTests.openAdaSession(backend, subscriber);
        conferences = CalvofenSDK.conference();
        localStats = CalvofenSDK.localStats();
        bob = new RemoteParticipant(backend, "Bob", "bob-1");
    }

    @After
    public void closeSessions() throws Throwable {
        System.clearProperty(DOWNLINK_LOSS);
        System.clearProperty(UPLINK_LOSS);
        // Stopping auto-fetch here keeps a test that started it from fetching into the next test's
        // session.
        localStats.stopAutoFetch();
        SdkTests.closeAdaSession(subscriber);
        bob.close();
    }

    /**
     * Ada joined a conference that Bob joined first.
     */
    private String joinedWithBob() throws Throwable {
        // Bob joins between creation and the SDK's join, so he is already present when the SDK
        // joins.
        String id = await(conferences.create(null, null, null)).getId();
        bob.join(id);
        await(conferences.join(id));
        return id;
    }

    private void fetchPeriodsPass(int periods) {
        // Casting to long before multiplying keeps a large count of periods from overflowing int.
        // For 2 periods the clock moves on by twice NEXT_LOOP_FETCH_MS, and every task due in that
        // time runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis((long) periods * LocalStatsService.NEXT_LOOP_FETCH_MS));
    }

    /**
     * The quality the SDK tells once the server pushes the stats of that conference.
     */
    private float qualityOf(String conferenceId) throws InterruptedException {
        // The list is cleared first so the returned value comes from this push; the last element
        // is taken in case more than one indicator arrives.
        subscriber.qualities.clear();
        // A ConferenceStats carrying only the conference id is pushed over the SDK user's socket;
        // that push is what the SDK answers with a QualityIndicators event.
        ConferenceStats stats = new ConferenceStats();
        stats.conference_id = conferenceId;
        backend.sockets.push(ada, stats);
        idleUntil(() -> !subscriber.qualities.isEmpty());
        return subscriber.qualities.get(subscriber.qualities.size() - 1);
    }

    private static List<String> types(LocalStats stats) throws Exception {
        List<String> types = new ArrayList<>();
        JSONArray json = stats.toJson();
        for (int i = 0; i < json.length(); i++) {
            JSONObject stat = json.getJSONObject(i);
            // Each stat becomes its type followed by its kind, or else its state, or else an empty
            // string. An inbound video stream gives "inbound-rtp video", and a pair in state
            // succeeded gives "candidate-pair succeeded".
            types.add(stat.getString("type") + " " + stat.optString("kind", stat.optString("state")));
        }
        return types;
    }

    @Test
    public void getsTheLocalStatsOfAJoinedParticipant() throws Throwable {
        // The service returns null, not empty stats, for an id it has no peer for.
        assertNull(localStats.getLocalStats(bob.id)); // no media before joining
        joinedWithBob();

        LocalStats stats = localStats.getLocalStats(bob.id);
        assertEquals(bob.id, stats.getUserId());
        // the pair that carries the media, Ada's audio going out, what comes in of Bob's audio and video
        assertEquals(List.of("candidate-pair succeeded", "outbound-rtp audio", "inbound-rtp audio", "inbound-rtp video"), types(stats));
        // Ada has no peer of her own
        assertEquals(0, localStats.getLocalStats(ada).toJson().length());
    }

    @Test
    public void autoFetchPostsLocalStatsWhileInAConferenceUntilStopped() throws Throwable {
        // Starting while already running is refused: the first call returns true, the second
        // false, and stopping below behaves the same way.
        assertTrue(localStats.startAutoFetch());
        assertFalse(localStats.startAutoFetch());
        fetchPeriodsPass(1);
        assertTrue(subscriber.fetched.isEmpty()); // not in a conference

        String id = joinedWithBob();
        fetchPeriodsPass(1);
        // One period while joined gives exactly one LocalStatsEvent, holding an entry for the
        // remote participant; the service keeps one sample for him under this conference id.
        assertEquals(1, subscriber.fetched.size());
        assertTrue(subscriber.fetched.get(0).stats.stream().anyMatch(stats -> bob.id.equals(stats.getUserId())));
        assertEquals(1, localStats.getParticipantInfo(id, bob.id).getLocalStats().size());

        assertTrue(localStats.stopAutoFetch());
        assertFalse(localStats.stopAutoFetch());
        // Two more periods pass after stopping and the count stays at one, so no tick still runs.
        fetchPeriodsPass(2);
        assertEquals(1, subscriber.fetched.size());
    }

    @Test
    public void qualityIndicatorsFollowTheWorstNetworkAlarm() throws Throwable {
        String alone = await(conferences.create(null, null, null)).getId();
        await(conferences.join(alone));
        // A conference with only the SDK's user has its quality read as 0, and is left before the
        // two-party one is joined.
        assertEquals(0f, qualityOf(alone), 0f); // no media comes or goes: no alarm
        await(conferences.leave());

        String id = joinedWithBob();
        // the downlink brings Bob's media, the uplink takes Ada's audio: the worse rates
        assertEquals(5f, qualityOf(id), 0f);
        // Setting 5 as downlink loss lowers the quality from 5 to 3; adding 20 as uplink loss
        // lowers it to 1, the worse of the two links deciding.
        System.setProperty(DOWNLINK_LOSS, "5");
        assertEquals(3f, qualityOf(id), 0f);
        System.setProperty(UPLINK_LOSS, "20");
        assertEquals(1f, qualityOf(id), 0f);
    }

    @Test
    public void telemetryOfEachFetchReachesTheServerWithTheIntervalsMetrics() throws Throwable {
        String id = joinedWithBob();
        localStats.startAutoFetch();
        fetchPeriodsPass(1);
        // Telemetry arrives asynchronously, so the test waits for the first payload logged for
        // this conference.
        idleUntil(() -> !backend.telemetry.received(id).isEmpty());

        Telemetry.Payload first = backend.telemetry.received(id).get(0);
        assertEquals(ada, first.senderId);
        assertEquals(ada, first.stats.get("userId").asText());
        assertEquals(DvcSeverity.GREEN.ordinal(), first.stats.at("/ragAlarms/NETWORK_DOWN").asInt());
        JsonNode bobsMetrics = first.stats.at("/metrics").get(bob.id);
        // The first payload has byte counts but no bitrate, since a rate needs an earlier sample
        // to take the difference from.
        assertTrue(bobsMetrics.has("bytesReceived"));
        assertFalse(bobsMetrics.has("bitrateReceived"));

        // the next payload has the bitrates over the interval since the first
        fetchPeriodsPass(1);
        // Any later payload may carry the rate, so the wait matches the first one that has
        // bitrateReceived for the remote participant.
        idleUntil(() -> backend.telemetry.received(id).stream()
                .anyMatch(payload -> payload.stats.at("/metrics").get(bob.id).has("bitrateReceived")));
    }
}
