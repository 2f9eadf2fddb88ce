/*
 * Retrofit interface that starts and stops screen sharing in the conference named in the path;
 * neither call sends a body, and each answer is parsed from JSON into a MediaResponse.
 */
package com.calvofen.sdk.network.endpoints;

import com.calvofen.sdk.json.MediaResponse;

import retrofit2.Call;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface IRestApiScreenShare {
    @Headers({"Accept: application/json"})
    @POST("v1/conferences/{conferenceId}/screenshare/start")
    Call<MediaResponse> startScreenShare(
            @Path("conferenceId") String conferenceId
    );

    @Headers({"Accept: application/json"})
    @POST("v1/conferences/{conferenceId}/screenshare/stop")
    Call<MediaResponse> stopScreenShare(
            @Path("conferenceId") String conferenceId
    );
}
