package com.calvofen.sdk.network.endpoints;

import com.calvofen.sdk.json.MediaResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Starts and stops media of a participant in a conference: the local participant's own media, or
 * the reception of a remote participant's media.
 */
public interface IRestApiAudioVideo {
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("v1/conferences/{conferenceId}/participants/{participantId}/media/start")
    Call<MediaResponse> startMedia(
            @Path("conferenceId") String conferenceId,
            @Path("participantId") String participantId,
            @Body MediaBody body
    );

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("v1/conferences/{conferenceId}/participants/{participantId}/media/stop")
    Call<MediaResponse> stopMedia(
            @Path("conferenceId") String conferenceId,
            @Path("participantId") String participantId,
            @Body MediaBody body
    );

    /**
     * Which media the request is about: (false, true) is audio, (true, false) is video.
     */
    class MediaBody {
        public boolean video;
        public boolean audio;

        public MediaBody(boolean video, boolean audio) {
            this.video = video;
            this.audio = audio;
        }
    }
}
