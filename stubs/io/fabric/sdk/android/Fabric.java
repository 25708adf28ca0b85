/*
 * Stand-in for Fabric (the kit loader of Crashlytics and Twitter Kit): with() keeps the kits by class and gives
 * each one the application Context; getLogger() writes to android.util.Log. Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Fabric {

    private static final Logger LOGGER = new Logger() {
        @Override
        public void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        @Override
        public void e(String tag, String msg, Throwable t) {
            Log.e(tag, msg, t);
        }
    };

    private static Fabric singleton;

    private final Context context;
    private final Map<Class<? extends Kit>, Kit> kits = new HashMap<>();

    private Fabric(Context context) {
        this.context = context;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        // Each call replaces the instance and its kits; Fabric's with keeps its first instance and
        // ignores later calls.
        singleton = new Fabric(context.getApplicationContext());
        for (Kit kit : kits) {
            kit.init(singleton.context);
            singleton.kits.put(kit.getClass(), kit);
        }
        return singleton;
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        return singleton != null ? type.cast(singleton.kits.get(type)) : null;
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
