package com.calvofen.sdk.events.error;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvofen.sdk.models.v2.ServerErrorMessage;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A reply with a non-2xx status: its code, its message and the error body the server sent.
 */
public class HttpException extends Exception {
    public final int code;
    public final ServerErrorMessage error;
    private final Response response;

    /**
     * An error body that can not be read gives an empty ServerErrorMessage, never null.
     */
    public HttpException(Response response, ServerErrorMessage error) {
        // The message is the code and the reason phrase, for example "404 Not Found".
        super(response.code() + " " + response.message());
        this.code = response.code();
        this.error = null == error ? new ServerErrorMessage() : error;
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    /**
     * Returns the exception for the caller to throw or reject with; it throws nothing itself.
     */
    public static Throwable throwResponse(retrofit2.Response<?> response) {
        ServerErrorMessage error = null;
        // Try-with-resources closes the error body, which can be read only once.
        try (ResponseBody body = response.errorBody()) {
            if (null != body) {
                // Unknown keys are skipped. An absent body leaves error null, which the
                // constructor turns into an empty message.
                error = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                        .readValue(body.string(), ServerErrorMessage.class);
            }
        } catch (Exception e) {
            // A parse failure is only printed; the exception is still built.
            e.printStackTrace();
        }
        return new HttpException(response.raw(), error);
    }
}
