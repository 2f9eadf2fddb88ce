package com.calvofen.sdk.log.endpoints;

/**
 * Retrofit interface of the report server. Its calls come with the code that sends reports.
 */
public interface LogEndpoints {
}
