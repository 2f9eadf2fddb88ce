package com.calvofen.sdk.network.endpoints;

import com.calvofen.sdk.json.MediaResponse;
import com.calvofen.sdk.models.v1.OfferDescription;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Starts and stops media of a participant in a conference: the local participant's own media, or
 * the reception of a remote participant's media; and answers the server's offers.
 */
public interface IRestApiAudioVideo {
    /**
     * Starts the media the body names, for the participant in the path.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("v1/conferences/{conferenceId}/participants/{participantId}/media/start")
    Call<MediaResponse> startMedia(
            @Path("conferenceId") String conferenceId,
            @Path("participantId") String participantId,
            @Body MediaBody body
    );

    /**
     * Takes the same body and answer types as startMedia, so one MediaBody describes either call.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("v1/conferences/{conferenceId}/participants/{participantId}/media/stop")
    Call<MediaResponse> stopMedia(
            @Path("conferenceId") String conferenceId,
            @Path("participantId") String participantId,
            @Body MediaBody body
    );

    /**
     * The local participant's answer to the offer the server made for the participant's media.
     */
    @Headers({"Content-Type: application/json"})
    @POST("v1/conferences/{conferenceId}/participants/{participantId}/answer")
    Call<ResponseBody> answer(
            @Path("conferenceId") String conferenceId,
            @Path("participantId") String participantId,
            @Body OfferDescription answer
    );

    /**
     * Which media the request is about: (false, true) is audio, (true, false) is video.
     */
    class MediaBody {
        public boolean video;
        public boolean audio;

        /**
         * Video is the first argument, so swapping the arguments swaps the kind of media
         * requested.
         */
        public MediaBody(boolean video, boolean audio) {
            this.video = video;
            this.audio = audio;
        }
    }
}
