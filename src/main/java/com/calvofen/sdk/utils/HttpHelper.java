/*
 * Wraps Retrofit calls in promises. enqueue runs the call asynchronously and reports the response,
 * body and error through one callback, turning non-2xx answers into an HttpException. promise
 * resolves with the body and response, or rejects with the error after
 * manageThrowableOrServerError has converted it.
 */
package com.calvofen.sdk.utils;

import android.util.Log;

import com.calvofen.promise.Promise;
import com.calvofen.sdk.events.error.HttpException;
import com.calvofen.sdk.events.promises.ServerErrorException;
import com.calvofen.sdk.exceptions.ExceptionManager;
import com.calvofen.sdk.models.v2.ServerErrorOrigin;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HttpHelper {
    private HttpHelper() {
    }

    public static Throwable manageThrowableOrServerError(Throwable throwable, ServerErrorOrigin origin) {
        // Non-HTTP errors are reported to ExceptionManager and returned unchanged. HTTP errors are
        // not reported; they come back as a ServerErrorException that carries the body's error,
        // the origin and the HttpException.
        if (false == throwable instanceof HttpException) {
            ExceptionManager.sendException(throwable);
        } else {
            try {
                throw new ServerErrorException(((HttpException) throwable).error, origin, (HttpException) throwable);
            } catch (Throwable serverError) {
                return serverError;
            }
        }
        return throwable;
    }

    public static <T> Promise<HttpAnswer<T>> promise(final Call<T> command, final ServerErrorOrigin origin) {
        return new Promise<HttpAnswer<T>>(solver -> {
            enqueue(command, (response, body, error) -> {
                // Success is judged only by error being null, so a successful response with an
                // empty body still resolves, with a null object.
                if (null != error) {
                    // A transport failure has no response, so only the stack trace is logged.
                    if (null != response)
                        Log.d("HttpHelper", response.message() + " " + response.code());
                    error.printStackTrace();

                    Promise.reject(solver, manageThrowableOrServerError(error, origin));
                } else {
                    solver.resolve(new HttpAnswer(body, response));
                }
            });
        });
    }

    public static <T> void enqueue(final Call<T> command, final HttpCallback<T> callback) {
        command.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // isSuccessful covers status codes 200 to 299; any other status reaches the
                // callback with a null body and the error built from the response.
                if (response.isSuccessful()) {
                    callback.onResult(response, response.body(), null);
                } else {
                    callback.onResult(response, null, HttpException.throwResponse(response));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable throwable) {
                // Transport failures, such as no connection or a cancelled call, arrive here
                // without a response.
                callback.onResult(null, null, throwable);
            }
        });
    }

    public static class HttpAnswer<T> {
        /**
         * May be null even on success; the raw response holds the status and headers.
         */
        public T object;
        public Response<T> response;

        public HttpAnswer(T body, Response<T> response) {
            this.object = body;
            this.response = response;
        }
    }

    public interface HttpCallback<T> {
        void onResult(Response<T> response, T body, Throwable error);
    }
}
