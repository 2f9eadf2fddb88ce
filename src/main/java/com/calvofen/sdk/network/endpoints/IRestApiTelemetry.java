package com.calvofen.sdk.network.endpoints;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Telemetry server: takes the JSON payloads of WebRTCStats.
 */
public interface IRestApiTelemetry {
    /**
     * Takes a prebuilt RequestBody, so the payload is sent as given, with no conversion.
     */
    @POST("v1/telemetry/webrtc")
    Call<ResponseBody> webrtc(
            @Body RequestBody stats
    );
}
