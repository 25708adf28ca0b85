/*
 * Stand-in for ActiveAndroid (an ORM over android.database.sqlite): the table of one Model class. Its @Column
 * fields (the class's and its superclasses') become columns beside the "Id" INTEGER PRIMARY KEY AUTOINCREMENT
 * column; a field type with a TypeSerializer is stored as the serializer's type. Also turns values into what
 * SQLite holds and rows back into Model objects.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> TABLES = new HashMap<>();
    private static final Map<Class<?>, TypeSerializer> SERIALIZERS = new HashMap<>();
    private static final Map<Class<?>, String> SQL_TYPES = new HashMap<>();

    static {
        // Only these types get a column; ActiveAndroid also maps float, double, byte[], enums and
        // Model references, all of which make sqlType throw here.
        for (Class<?> type : new Class<?>[]{int.class, Integer.class, long.class, Long.class, boolean.class,
                Boolean.class}) {
            SQL_TYPES.put(type, "INTEGER");
        }
        SQL_TYPES.put(String.class, "TEXT");
    }

    private final Class<? extends Model> type;
    private final String name;
    private final Map<Field, String> columns = new LinkedHashMap<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        this.name = type.getAnnotation(Table.class).name();
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            classes.add(0, c);
        }
        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    columns.put(field, column.name());
                }
            }
        }
    }

    /**
     * The table of a Model class; its table and indexes are made when the class is first asked for.
     */
    public static synchronized TableInfo get(Class<? extends Model> type) {
        // ActiveAndroid instead creates the tables of all its models when the database is first
        // created.
        TableInfo table = TABLES.get(type);
        if (table == null) {
            table = new TableInfo(type);
            table.create(ActiveAndroid.getDatabase());
            TABLES.put(type, table);
        }
        return table;
    }

    static synchronized void addSerializers(List<TypeSerializer> serializers) {
        for (TypeSerializer serializer : serializers) {
            SERIALIZERS.put(serializer.getDeserializedType(), serializer);
        }
    }

    static synchronized void clear() {
        TABLES.clear();
        SERIALIZERS.clear();
    }

    public String getTableName() {
        return name;
    }

    private void create(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (" + ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT");
        Map<String, List<String>> indexGroups = new LinkedHashMap<>();
        for (Map.Entry<Field, String> column : columns.entrySet()) {
            Column annotation = column.getKey().getAnnotation(Column.class);
            sql.append(", ").append(column.getValue()).append(' ').append(sqlType(column.getKey()));
            if (annotation.notNull()) {
                sql.append(" NOT NULL");
            }
            for (String group : annotation.indexGroups()) {
                if (!indexGroups.containsKey(group)) {
                    indexGroups.put(group, new ArrayList<String>());
                }
                indexGroups.get(group).add(column.getValue());
            }
        }
        db.execSQL(sql.append(')').toString());
        for (Map.Entry<String, List<String>> group : indexGroups.entrySet()) {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_" + name + "_" + group.getKey() + " ON " + name + " ("
                    + String.join(", ", group.getValue()) + ")");
        }
    }

    private static Class<?> storedType(Field field) {
        TypeSerializer serializer = SERIALIZERS.get(field.getType());
        return serializer == null ? field.getType() : serializer.getSerializedType();
    }

    private static String sqlType(Field field) {
        String sqlType = SQL_TYPES.get(storedType(field));
        if (sqlType == null) {
            throw new IllegalArgumentException("No column type (nor TypeSerializer) for " + field);
        }
        return sqlType;
    }

    /**
     * A value as SQLite holds it: through the TypeSerializer of its class if there is one, booleans as 1 or 0.
     */
    public static Object toSql(Object value) {
        TypeSerializer serializer = value == null ? null : SERIALIZERS.get(value.getClass());
        if (serializer != null) {
            value = serializer.serialize(value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value;
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        for (Map.Entry<Field, String> column : columns.entrySet()) {
            Object value;
            try {
                // The serializer is picked by the value's own class, so a value of a subclass of
                // the registered type is stored unconverted; ActiveAndroid picks it by the field's
                // type.
                value = toSql(column.getKey().get(model));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            String key = column.getValue();
            if (value == null) {
                values.putNull(key);
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).longValue());
            } else {
                values.put(key, value.toString());
            }
        }
        return values;
    }

    /**
     * A new object (by the class's no-arg constructor) holding the cursor's current row. A NULL column leaves a
     * primitive field as the constructor set it.
     */
    public Model load(Cursor cursor) {
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            // Always a new object; ActiveAndroid hands back the object its cache already holds for
            // that Id.
            Model model = constructor.newInstance();
            model.mId = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
            for (Map.Entry<Field, String> column : columns.entrySet()) {
                Field field = column.getKey();
                int index = cursor.getColumnIndex(column.getValue());
                if (index < 0) {
                    continue;
                }
                Object value = cursor.isNull(index) ? null : read(cursor, index, storedType(field));
                TypeSerializer serializer = SERIALIZERS.get(field.getType());
                if (serializer != null) {
                    value = serializer.deserialize(value);
                }
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(model, value);
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load a row of " + name + " into " + type.getName(), e);
        }
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getLong(index) != 0;
        }
        return cursor.getString(index);
    }
}
