/*
 * Stand-in for ActiveAndroid (an ORM over android.database.sqlite): turns a field type that SQLite cannot hold
 * (getDeserializedType) into one it can (getSerializedType) and back. Serializers are named in the manifest's
 * AA_SERIALIZERS meta-data.
 */
package com.activeandroid.serializer;

public abstract class TypeSerializer {
    public abstract Class<?> getDeserializedType();

    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
