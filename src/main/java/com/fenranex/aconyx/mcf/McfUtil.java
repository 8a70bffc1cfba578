/*
 * Holds a Gson factory whose String adapter reads a JSON null as "" and writes a null String as
 * JSON null, so only parsing changes nulls.
 */
package com.fenranex.aconyx.mcf;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Helpers shared by the mcf adapters.
 */
public class McfUtil {

    /**
     * Gson factory that reads a JSON null as an empty string for String fields, so parsed
     * responses carry "" instead of null.
     */
    public static class NullToEmptyStringAdapterFactory<T> implements TypeAdapterFactory {

        @SuppressWarnings("unchecked")
        @Override
        public <E> TypeAdapter<E> create(Gson gson, TypeToken<E> type) {
            // Returning null tells Gson this factory does not handle the type, so Gson tries its
            // other factories; only the exact String type is taken here.
            if (type.getRawType() != String.class) {
                return null;
            }
            return (TypeAdapter<E>) new StringAdapter();
        }
    }

    private static class StringAdapter extends TypeAdapter<String> {

        @Override
        public String read(JsonReader reader) throws IOException {
            // The token is peeked first because nextString fails on a null; nextNull consumes it
            // so the reader moves past it.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return "";
            }
            return reader.nextString();
        }

        @Override
        public void write(JsonWriter writer, String value) throws IOException {
            if (value == null) {
                writer.nullValue();
                return;
            }
            writer.value(value);
        }
    }
}
