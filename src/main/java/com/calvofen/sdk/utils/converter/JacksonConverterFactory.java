/*
 * Wraps Retrofit's Jackson converter factory so the SDK's interfaces read and write bodies with
 * the given ObjectMapper. create builds the wrapped factory once from that mapper, and both
 * overridden methods pass each body conversion straight to it.
 */
package com.calvofen.sdk.utils.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * JSON bodies of the SDK's Retrofit interfaces, read and written by retrofit's converter-jackson
 * with the given mapper.
 */
public final class JacksonConverterFactory extends Converter.Factory {
    /**
     * Built in the private constructor; the public way in is create.
     */
    private final Converter.Factory jackson;

    private JacksonConverterFactory(ObjectMapper mapper) {
        jackson = retrofit2.converter.jackson.JacksonConverterFactory.create(mapper);
    }

    public static JacksonConverterFactory create(ObjectMapper mapper) {
        return new JacksonConverterFactory(mapper);
    }

    /**
     * String conversions are not overridden, so the base Factory returns null for them and
     * Retrofit looks for another factory.
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return jackson.responseBodyConverter(type, annotations, retrofit);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        return jackson.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
    }
}
