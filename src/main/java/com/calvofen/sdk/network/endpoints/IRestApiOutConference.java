package com.calvofen.sdk.network.endpoints;

import com.calvofen.sdk.events.restapi.ConferenceStatusResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

/**
 * Calls about a conference that do not need to be in it.
 */
public interface IRestApiOutConference {
    /**
     * Needs only the conference id, so it works before joining and after leaving.
     */
    @Headers({"Accept: application/json"})
    @GET("v1/conferences/{conferenceId}/status")
    Call<ConferenceStatusResult> conferenceStatus(
            @Path("conferenceId") String conferenceId
    );
}
