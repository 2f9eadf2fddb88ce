/*
 * Builds LocalStats from a peer's raw WebRTC stats array and checks parsing by stats class,
 * filtering by type, and the telemetry payload built from two samples. The stats helper gives a
 * seven-object array: five known types, one unknown type and one object with no type. Its byte
 * counts vary per sample while packetsLost stays at 2.
 */
package com.calvofen.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.android.media.utils.MediaStats;
import com.calvofen.sdk.telemetry.MetricsHolder;
import com.calvofen.sdk.telemetry.WebRTCStats;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    private static String stats(long bytesReceived, long bytesSent) {
        return "[{\"type\":\"inbound-rtp\",\"id\":\"in\",\"bytesReceived\":" + bytesReceived + ",\"packetsLost\":2},"
                + "{\"type\":\"outbound-rtp\",\"id\":\"out\",\"bytesSent\":" + bytesSent + "},"
                + "{\"type\":\"candidate-pair\",\"id\":\"pair\"},"
                + "{\"type\":\"media-source\",\"id\":\"source\"},"
                + "{\"type\":\"codec\",\"id\":\"codec\"},"
                + "{\"type\":\"not-a-stats-type\",\"id\":\"unknown\"},"
                + "{\"id\":\"untyped\"}]";
    }

    @Test
    public void localStatsParseThePeersStatsPerType() throws Exception {
        LocalStats local = new LocalStats(new MediaStats("user-1", stats(1000, 500)));
        assertEquals("user-1", local.getUserId());
        // Before any parsing, toJson returns all seven raw objects.
        assertEquals(7, local.toJson().length());

        // Parsing is a separate step: the raw JSON is fed back in to fill the per-class lists.
        local.addStatFromGlobalJson(local.getRawJson());
        List<RTCInboundRTPStreamStats> inbound = local.getStatsForClass(RTCInboundRTPStreamStats.class);
        assertEquals(1, inbound.size());
        assertEquals(1000, inbound.get(0).bytesReceived);
        assertEquals("inbound-rtp", inbound.get(0).getType());
        assertEquals(1, local.getStatsForClass(RTCCandidatePairStats.class).size());
        // A media-source object is parsed into RTCMediaStreamTrackStats.
        assertEquals("media-source", local.getStatsForClass(RTCMediaStreamTrackStats.class).get(0).getType());
        // the unknown and the untyped objects are skipped
        assertEquals(5, local.getStatsForClass(AbstractStats.class).size());
        assertEquals("codec", local.getStatsForClass(RTCCodecStats.class).get(0).toJson().getString("id"));

        local.clear();
        // After clear, only the types on the list are parsed, so codec and outbound-rtp give two
        // stats.
        local.addStatFromGlobalJson(stats(1, 1), List.of("codec", "outbound-rtp"));
        assertEquals(2, local.getStatsForClass(AbstractStats.class).size());
        assertEquals(1, local.getStatsForClass(RTCOutboundRTPStats.class).size());

        JSONArray filtered = LocalStats.filterStatsArray(stats(1, 1), List.of("inbound-rtp"));
        assertEquals(1, filtered.length());
        assertEquals("in", filtered.getJSONObject(0).getString("id"));
        // With a null filter, six of the seven objects remain.
        assertEquals(6, new JSONArray(LocalStats.filterStats(stats(1, 1), null)).length());
    }

    @Test
    public void webRtcStatsPayloadCarriesMetricsOverTheIntervalAndAlarms() {
        // The earlier sample, at time 0, had 1000 bytes in and 500 out.
        MetricsHolder previous = new MetricsHolder(
                List.of(new LocalStats(new MediaStats("user-1", stats(1000, 500)))), 0, null);
        HashMap<DvcAlarm, DvcSeverity> alarms = new HashMap<>();
        alarms.put(DvcAlarm.NETWORK_UP, DvcSeverity.RED);
        alarms.put(DvcAlarm.NETWORK_DOWN, null);

        long before = System.currentTimeMillis();
        WebRTCStats telemetry = new WebRTCStats("conf-1", "user-1",
                List.of(new LocalStats(new MediaStats("user-1", stats(3000, 1500)))), previous, 2000, alarms);
        JsonObject json = telemetry.toJson();

        assertEquals("webrtc", json.get("type").getAsString());
        assertEquals("1.0", json.get("version").getAsString());
        assertEquals("conf-1", json.get("conferenceId").getAsString());
        assertEquals("user-1", json.get("userId").getAsString());
        // the time the stats were taken, not the interval
        assertTrue(json.get("timestamp").getAsLong() >= before);
        JsonObject metrics = json.getAsJsonObject("metrics").getAsJsonObject("user-1");
        assertEquals(3000, metrics.get("bytesReceived").getAsLong());
        assertEquals(2, metrics.get("packetsLost").getAsLong());
        assertEquals(8000, metrics.get("bitrateReceived").getAsLong());
        assertEquals(4000, metrics.get("bitrateSent").getAsLong());
        // The earlier sample only feeds the rates and is not serialized itself.
        assertFalse(json.has("metricsHolder"));
        assertEquals(DvcSeverity.RED.ordinal(), json.getAsJsonObject("ragAlarms").get("NETWORK_UP").getAsInt());
        // A null severity in the alarm map is sent as UNKNOWN's ordinal.
        assertEquals(DvcSeverity.UNKNOWN.ordinal(), json.getAsJsonObject("ragAlarms").get("NETWORK_DOWN").getAsInt());
    }
}
