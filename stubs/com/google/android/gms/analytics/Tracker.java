/*
 * Stand-in for Google Analytics' Tracker: each hit sent (the values set on the tracker, the tracking id "&tid"
 * and the hit's own values) is written to android.util.Log under the tag "GoogleAnalytics"; nothing leaves
 * the device.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final Map<String, String> params = new HashMap<>();
    private boolean advertisingIdCollection;

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    /**
     * Only changes the logged text; no advertising id is read.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> values = new HashMap<>(params);
        values.putAll(hit);
        Log.i(TAG, "hit " + values + (advertisingIdCollection ? " (advertising id collection on)" : ""));
    }
}
