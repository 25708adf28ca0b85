/*
 * Converts java.util.Date values to Long epoch milliseconds for ActiveAndroid to store, and back
 * again; null passes through unchanged in both directions.
 */
package me.b0ne.android.apps.beeter.models;

import com.activeandroid.serializer.TypeSerializer;

import java.util.Date;

public final class AADateSerializer extends TypeSerializer {
    @Override
    public final Object deserialize(Object data) {
        // The stored value must arrive as a Long. For example, 1000L becomes the Date one second
        // after the epoch.
        return data == null?null:new Date(((Long)data).longValue());
    }

    @Override
    public final Object serialize(Object data) {
        return data == null?null:Long.valueOf(((Date)data).getTime());
    }

    @Override
    public final Class<?> getDeserializedType() {
        return Date.class;
    }

    @Override
    public final Class<?> getSerializedType() {
        return Long.class;
    }
}
