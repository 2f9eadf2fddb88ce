package com.calvofen.sdk.network.endpoints;

import com.calvofen.sdk.push.center.subscription.register.BaseSubscription;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Subscribes the participant to the notifications of conferences, and unsubscribes it.
 */
public interface IRestApiNotification {
    /**
     * Takes a list, so several conferences are subscribed to in one call.
     */
    @POST("v1/notifications/subscribe")
    Call<ResponseBody> subscribe(@Body Subscriptions body);

    /**
     * Same body shape as subscribe.
     */
    @POST("v1/notifications/unsubscribe")
    Call<ResponseBody> unsubscribe(@Body Subscriptions body);

    /**
     * Each subscription is written as its own class's JSON: its type and conference alias.
     */
    class Subscriptions {
        public final List<BaseSubscription> subscriptions;

        public Subscriptions(List<BaseSubscription> subscriptions) {
            this.subscriptions = subscriptions;
        }
    }
}
