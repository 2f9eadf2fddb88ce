/*
 * Retrofit interface posting one MessageBody to a conference's broadcast endpoint and returning
 * the raw response body.
 */
package com.calvofen.sdk.network.endpoints;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Broadcasts a message to the participants of a conference.
 */
public interface IRestApiMessaging {
    @POST("v1/conferences/{conferenceId}/broadcast")
    Call<ResponseBody> broadcast(
            @Path("conferenceId") String conferenceId,
            @Body MessageBody body
    );

    /**
     * Sent as a JSON object with a single message field.
     */
    class MessageBody {
        public String message;

        public MessageBody(String message) {
            this.message = message;
        }
    }
}
