/*
 * Stand-in for Realm (an object store kept in the app's files): the objects of one file, shared by every Realm
 * instance opened on it in this process. The file is JSON, {"class name": [objects]}, each object written by
 * Gson from its non-static, non-transient fields (a Date as epoch milliseconds); a class's objects are read from
 * it when the class is first asked for. Changes apply at once in memory and reach the file at commitTransaction.
 */
package io.realm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    out.value(value.getTime());
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    return new Date(in.nextLong());
                }
            }.nullSafe())
            .create();

    private final File file;
    private final JsonObject unread;
    private final Map<Class<?>, List<Object>> objects = new LinkedHashMap<>();
    private int transactions;
    /** Counts the changes, so that RealmResults know when to look again. */
    int version;

    private RealmStore(File file) {
        this.file = file;
        JsonObject saved = new JsonObject();
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                saved = GSON.fromJson(reader, JsonObject.class);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        unread = saved;
    }

    static synchronized RealmStore open(File file) {
        RealmStore store = STORES.get(file.getAbsolutePath());
        if (store == null) {
            store = new RealmStore(file);
            STORES.put(file.getAbsolutePath(), store);
        }
        return store;
    }

    synchronized void beginTransaction() {
        // Calls nest here, and every thread on this file shares one count; in Realm,
        // beginTransaction on a Realm already in a transaction throws IllegalStateException, and
        // another thread's call waits for the commit.
        transactions++;
    }

    synchronized void commitTransaction() {
        checkInTransaction();
        transactions--;
        JsonObject json = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : unread.entrySet()) {
            json.add(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<Class<?>, List<Object>> entry : objects.entrySet()) {
            JsonArray array = new JsonArray();
            for (Object object : entry.getValue()) {
                array.add(GSON.toJsonTree(object));
            }
            json.add(entry.getKey().getName(), array);
        }
        File temp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            GSON.toJson(json, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        if (!temp.renameTo(file)) {
            throw new IllegalStateException("Cannot write " + file);
        }
    }

    void checkInTransaction() {
        if (transactions == 0) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** The stored objects of a class (the live list), read from the file the first time. */
    synchronized List<Object> list(Class<?> type) {
        List<Object> list = objects.get(type);
        if (list == null) {
            list = new ArrayList<>();
            JsonElement saved = unread.remove(type.getName());
            if (saved != null) {
                for (JsonElement element : saved.getAsJsonArray()) {
                    list.add(manage(GSON.fromJson(element, type)));
                }
            }
            objects.put(type, list);
        }
        return list;
    }

    private Object manage(Object object) {
        if (object instanceof RealmObject) {
            ((RealmObject) object).store = this;
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        Class<?> type = object.getClass();
        List<Object> list = list(type);
        Object copy = GSON.fromJson(GSON.toJsonTree(object), type);
        // A class without a field named "id" gets a new stored copy at every call here; Realm
        // throws IllegalArgumentException for a class with no primary key.
        Field key = primaryKey(type);
        version++;
        for (Object stored : list) {
            if (key != null && same(get(key, stored), get(key, copy))) {
                for (Field field : fields(type)) {
                    set(field, stored, get(field, copy));
                }
                // This is the stored object itself, so setting its fields needs no transaction and
                // reaches the file at the next commit; Realm throws IllegalStateException when a
                // managed object is changed outside a transaction.
                return (E) stored;
            }
        }
        list.add(manage(copy));
        return (E) copy;
    }

    /** A new object over a stored one, with the stored fields' values, as a query gives it. */
    Object view(Object stored) {
        if (!(stored instanceof RealmObject)) {
            return stored;
        }
        // Setting a field of this view changes only the view, never the stored object or the file;
        // in Realm the setter of an object a query returns writes to the Realm itself.
        RealmObject view = (RealmObject) GSON.fromJson(GSON.toJsonTree(stored), stored.getClass());
        view.row = (RealmObject) stored;
        return manage(view);
    }

    private static Object stored(Object object) {
        return object instanceof RealmObject && ((RealmObject) object).row != null ? ((RealmObject) object).row : object;
    }

    synchronized void delete(Object object) {
        checkInTransaction();
        List<Object> list = list(object.getClass());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == stored(object)) {
                list.remove(i);
                version++;
                return;
            }
        }
    }

    synchronized boolean contains(Object object) {
        for (Object stored : list(object.getClass())) {
            if (stored == stored(object)) {
                return true;
            }
        }
        return false;
    }

    /** Equal values; numbers of any boxed type are compared by their long value. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    /** The field named "id", which identifies the objects of the app's stored classes; null if there is none. */
    private static Field primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.getName().equals("id")) {
                return field;
            }
        }
        return null;
    }

    /** The fields that are stored: the non-static, non-transient ones of the class and its superclasses. */
    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
