package com.calvofen.sdk.services;

import android.os.SystemClock;
import android.util.Log;

import com.calvofen.CalvofenSDK;
import com.calvofen.sdk.network.endpoints.IRestApiTelemetry;
import com.calvofen.sdk.services.localstats.events.LocalStatsEvent;
import com.calvofen.sdk.telemetry.MetricsHolder;
import com.calvofen.sdk.telemetry.WebRTCStats;
import com.calvofen.sdk.utils.HttpHelper;
import com.calvofen.sdk.utils.Opt;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Service accessible through CalvofenSDK.telemetry()
 * <p>
 * Each fetch of the local stats of the current conference (LocalStatsEvent) becomes a WebRTCStats
 * payload, with the conference's alarms, sent to the telemetry server; the metrics of a payload
 * are kept to compute the next one's over the interval, in the same conference.
 */
public class TelemetryService extends AbstractCalvofenService {
    private static final String TAG = TelemetryService.class.getSimpleName();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private String previousConferenceId;
    private MetricsHolder previousMetrics;
    private long previousFetch;

    public TelemetryService(SdkEnvironmentHolder holder) {
        super(holder);
        registerEventBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocalStatsEvent event) {
        ConferenceService conference = CalvofenSDK.conference();
        String conferenceId = conference.getConferenceId();
        IRestApiTelemetry telemetry = getService(IRestApiTelemetry.class);
        // Without a conference or a service, nothing is sent and the previous metrics are kept.
        if (null == conferenceId || null == telemetry) return;

        // elapsedRealtime does not jump when the wall clock changes, so intervals stay consistent.
        long now = SystemClock.elapsedRealtime();
        // A new conference drops the baseline, and the interval is 0. Fetches at 10000 and 12000
        // ms in one conference give an interval of 2000.
        if (!conferenceId.equals(previousConferenceId)) previousMetrics = null;
        WebRTCStats stats = new WebRTCStats(conferenceId, CalvofenSDK.session().getParticipantId(),
                event.stats, previousMetrics, null == previousMetrics ? 0 : now - previousFetch,
                Opt.of(conference.getAlarmsStatus()).or(new HashMap<>()));
        // The baseline is updated before sending, so a payload that fails to send still serves as
        // the next one's baseline.
        previousConferenceId = conferenceId;
        previousMetrics = stats.metricsHolder;
        previousFetch = now;

        HttpHelper.enqueue(telemetry.webrtc(RequestBody.create(JSON, stats.toJson().toString())),
                (response, body, error) -> {
                    // A failed send is only logged at debug level and is never retried.
                    if (null != error) Log.d(TAG, "onEvent: telemetry not sent " + error);
                });
    }
}
