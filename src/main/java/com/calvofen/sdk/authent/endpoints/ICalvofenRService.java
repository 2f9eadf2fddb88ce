package com.calvofen.sdk.authent.endpoints;

import com.calvofen.sdk.authent.models.UserInfoBody;
import com.calvofen.sdk.authent.models.UserTokenResponse;
import com.calvofen.sdk.authent.token.TokenResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The backend's authentication: the access token of the key/secret sign-in, and the participant's
 * session (identify, logout).
 */
public interface ICalvofenRService {
    /**
     * Form-encoded; the key and secret go in the Authorization header, not in the form.
     */
    @FormUrlEncoded
    @POST("v1/oauth2/token")
    Call<TokenResponse> token(
            @Field("grant_type") String grantType
    );

    @POST("v1/session/identify")
    Call<UserTokenResponse> identify(
            @Body UserInfoBody body
    );

    /**
     * The answer is kept as a raw ResponseBody, since no model is parsed for it.
     */
    @POST("v1/session/logout")
    Call<ResponseBody> logout();
}
