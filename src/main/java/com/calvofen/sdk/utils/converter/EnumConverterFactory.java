/*
 * Retrofit string converter for enums. Returning null for other types leaves them to Retrofit's
 * other factories. For an enum constant it reads the @JsonProperty on the constant's field and
 * falls back to the constant's name when there is none.
 */
package com.calvofen.sdk.utils.converter;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Enums in paths and queries: the name their JSON uses (@JsonProperty), else the constant's name.
 */
public final class EnumConverterFactory extends Converter.Factory {
    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (!(type instanceof Class) || !((Class<?>) type).isEnum()) return null;
        return (Enum<?> value) -> {
            try {
                JsonProperty property = value.getDeclaringClass().getField(value.name()).getAnnotation(JsonProperty.class);
                return null != property ? property.value() : value.name();
            } catch (NoSuchFieldException e) {
                return value.name();
            }
        };
    }
}
