/*
 * Turns one fetch of per-participant WebRTC stats into a telemetry JSON object keyed by user id.
 * For each non-null LocalStats it parses every entry of its JSON stats array. It sums inbound
 * bytes and packets lost, and outbound bytes. It keeps the byte totals in a private map for the
 * next fetch and writes all three as properties. When the previous holder has totals for the same
 * id and time passed, it also derives the two bitrates from the differences.
 */
package com.calvofen.sdk.telemetry;

import com.google.gson.JsonObject;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.stats.AbstractStats;
import com.calvofen.stats.LocalStats;
import com.calvofen.stats.RTCInboundRTPStreamStats;
import com.calvofen.stats.RTCOutboundRTPStats;
import com.calvofen.stats.StatsBuilderFactory;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The telemetry metrics of one fetch, per participant: bytes received and sent and packets lost
 * so far, and, given the previous fetch's holder, the bitrates in bits per second over the
 * interval.
 */
public class MetricsHolder {
    /**
     * Filled by the constructor with one member per user id, each an object holding that
     * participant's counters.
     */
    public JsonObject metrics = new JsonObject();

    // per participant id: bytes received, bytes sent
    private final HashMap<String, long[]> bytes = new HashMap<>();

    public MetricsHolder(List<LocalStats> localStats, long timeDiffMillis, MetricsHolder previous) {
        for (LocalStats stats : localStats) {
            if (null == stats) continue;

            // A null user id falls back to one shared key, so all such participants write over
            // each other in both maps.
            String userId = Opt.of(stats.getUserId()).or("");
            long received = 0, sent = 0, lost = 0;
            JSONArray array = stats.toJson();
            for (int i = 0; i < array.length(); i++) {
                try {
                    AbstractStats<JSONObject> stat = StatsBuilderFactory.parseObject(array.getJSONObject(i));
                    if (stat instanceof RTCInboundRTPStreamStats) {
                        received += ((RTCInboundRTPStreamStats) stat).bytesReceived;
                        lost += ((RTCInboundRTPStreamStats) stat).packetsLost;
                    } else if (stat instanceof RTCOutboundRTPStats) {
                        sent += ((RTCOutboundRTPStats) stat).bytesSent;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            bytes.put(userId, new long[]{received, sent});

            JsonObject user = new JsonObject();
            user.addProperty("bytesReceived", received);
            user.addProperty("bytesSent", sent);
            user.addProperty("packetsLost", lost);
            long[] before = null == previous ? null : previous.bytes.get(userId);
            // Skipped on the first fetch, for a participant new since the previous fetch, or when
            // no time passed, which also keeps the division below from dividing by zero.
            if (null != before && timeDiffMillis > 0) {
                // 8000 turns bytes per millisecond into bits per second: with 250000 bytes now and
                // 125000 before, 1000 ms apart, the result is 125000 * 8000 / 1000 = 1000000.
                user.addProperty("bitrateReceived", (received - before[0]) * 8000 / timeDiffMillis);
                user.addProperty("bitrateSent", (sent - before[1]) * 8000 / timeDiffMillis);
            }
            metrics.add(userId, user);
        }
    }
}
