package com.calvofen.sdk.push.center.subscription.event;

/**
 * Marks the notifications a subscription delivers.
 */
public interface BaseNotificationEvent {
}
