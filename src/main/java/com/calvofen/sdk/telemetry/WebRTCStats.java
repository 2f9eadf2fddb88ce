/*
 * Packages one WebRTC telemetry sample for a conference participant as a JSON object. The public
 * constructor builds a MetricsHolder from the local stats, the elapsed time and the previous
 * holder, and keeps that holder's metrics. It also turns the alarm map into name-to-number pairs.
 * toJson then copies these fields together with the fixed type and the version.
 */
package com.calvofen.sdk.telemetry;

import com.google.gson.JsonObject;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.sdk.utils.Opt;
import com.calvofen.stats.LocalStats;

import java.util.HashMap;
import java.util.List;

public class WebRTCStats {
    public final String type = "webrtc";
    public String version = "1.0";
    public String conferenceId;
    public String userId;
    public JsonObject metrics;
    public long timestamp;
    public MetricsHolder metricsHolder;
    public JsonObject ragAlarms;

    /**
     * Stamps the sample with the wall-clock time at construction, and the public constructor
     * chains here so every sample gets it.
     */
    private WebRTCStats() {
        timestamp = System.currentTimeMillis();
    }

    public WebRTCStats(String conferenceId, String userId, List<LocalStats> localStats, MetricsHolder previousMetrics, long timeDiffMillis, HashMap<DvcAlarm, DvcSeverity> dvcAlarms)  {
        this();
        this.conferenceId = conferenceId;
        this.userId = userId;

        // The holder stays reachable through metricsHolder, which has the same type as this
        // constructor's previousMetrics parameter.
        metricsHolder = new MetricsHolder(localStats, timeDiffMillis, previousMetrics);
        metrics = metricsHolder.metrics;

        ragAlarms = new JsonObject();
        // dvcAlarms must not be null; each alarm becomes a property named after its enum constant.
        for(DvcAlarm alarm : dvcAlarms.keySet()) {
            // A missing severity becomes UNKNOWN, so every key gets a number, the severity's
            // ordinal.
            DvcSeverity severity = Opt.of(dvcAlarms.get(alarm)).or(DvcSeverity.UNKNOWN);
            ragAlarms.addProperty(alarm.name(), severity.ordinal());
        }
    }

    public JsonObject toJson()  {
        JsonObject json = new JsonObject();
        json.addProperty("conferenceId", conferenceId);
        json.addProperty("timestamp", timestamp);
        json.addProperty("type", type);
        json.addProperty("userId", userId);
        json.addProperty("version",version);
        json.add("metrics", metrics);
        json.add("ragAlarms", ragAlarms);

        return json;
    }
}
