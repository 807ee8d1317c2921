/*
 * Builds the single Gson when the class loads; getGson returns it. Its one customisation makes
 * java.util.Date travel as ISO-8601 instant text rather than Gson's default date format.
 */
package com.dalvazo.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Holds the one Gson shared by requests, the disk cache, saved state and extras. Dates are read
 * and written as ISO-8601 UTC text, e.g. "2015-06-01T14:30:00Z".
 */
public class GsonManager {

    /**
     * Because of nullSafe, a JSON null reads as a null Date and a null Date writes JSON null, so
     * read and write never get null.
     */
    private static final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(final JsonWriter out, final Date value) throws IOException {
                    // Instant text is always UTC. A fraction appears only when it is non-zero,
                    // e.g. "2015-06-01T14:30:00.500Z" for half a second past.
                    out.value(value.toInstant().toString());
                }

                @Override
                public Date read(final JsonReader in) throws IOException {
                    final String text = in.nextString();
                    try {
                        return Date.from(Instant.parse(text));
                    } catch (DateTimeParseException e) {
                        // JsonSyntaxException is a JsonParseException, so GsonRequest turns a bad
                        // date into a ParseError.
                        throw new JsonSyntaxException(text, e);
                    }
                }
            }.nullSafe())
            .create();

    public static Gson getGson() {
        return mGson;
    }
}
