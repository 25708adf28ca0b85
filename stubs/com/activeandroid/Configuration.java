/*
 * Stand-in for ActiveAndroid (an ORM over android.database.sqlite): the database settings, read by
 * Builder.create() from the manifest's <application> meta-data: AA_DB_NAME (default "Application.db"),
 * AA_DB_VERSION (default 1), AA_MODELS and AA_SERIALIZERS (comma-separated class names, default none).
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.activeandroid.serializer.TypeSerializer;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    final Context context;
    final String databaseName;
    final int databaseVersion;
    final List<Class<? extends Model>> models = new ArrayList<>();
    final List<TypeSerializer> serializers = new ArrayList<>();

    private Configuration(Context context, Bundle meta) {
        this.context = context;
        databaseName = meta.getString("AA_DB_NAME", "Application.db");
        databaseVersion = meta.getInt("AA_DB_VERSION", 1);
        try {
            // Without AA_MODELS this list stays empty in the stub, whereas ActiveAndroid would
            // scan the app's classes for Model subclasses.
            for (String name : classNames(meta, "AA_MODELS")) {
                models.add(Class.forName(name, true, Configuration.class.getClassLoader()).asSubclass(Model.class));
            }
            for (String name : classNames(meta, "AA_SERIALIZERS")) {
                serializers.add((TypeSerializer) Class.forName(name, true, Configuration.class.getClassLoader())
                        .getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            // In this stub one unloadable class name fails the whole configuration, whereas
            // ActiveAndroid logs the error and skips that class.
            throw new IllegalArgumentException("Cannot load a class named in the manifest meta-data", e);
        }
    }

    private static List<String> classNames(Bundle meta, String key) {
        List<String> names = new ArrayList<>();
        String value = meta.getString(key);
        if (value != null) {
            for (String name : value.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Configuration create() {
            Bundle meta = null;
            try {
                meta = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                // no meta-data: the defaults apply
            }
            return new Configuration(context, meta == null ? new Bundle() : meta);
        }
    }
}
