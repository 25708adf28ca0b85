/*
 * Every write goes through SharedPreferences.apply, which updates the in-memory copy at once and
 * the file in the background, so a get right after a save already sees the new value. Bitmaps
 * reuse the string path: their bytes are Base64-encoded on save and decoded on read.
 */
package me.b0ne.android.orcommon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Key/value file over SharedPreferences: each name is its own file, so two storages with
 * different names never see each other's keys. A key that was never saved reads as null, 0 or
 * false.
 */
public class KVStorage {
    private final SharedPreferences prefs;

    public KVStorage(Context context, String name) {
        // MODE_PRIVATE limits the file to this app. Storages created with the same name share one
        // underlying SharedPreferences object.
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void saveString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void saveInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * A missing key and a stored 0 read the same, just as false and null do in the other getters.
     */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void saveLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public void saveBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * The bitmap is kept as Base64 PNG text under the key, so remove(key) drops it like any other
     * value.
     */
    public void saveBitmap(String key, Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the bitmap reads back pixel for pixel.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        saveString(key, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
    }

    /**
     * Returns null when nothing was saved under the key.
     */
    public Bitmap getBitmap(String key) {
        String data = getString(key);
        if (data == null) {
            return null;
        }
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        // decodeByteArray returns null when the decoded bytes are not an image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
