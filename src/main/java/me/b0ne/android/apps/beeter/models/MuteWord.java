/*
 * Loads and saves a mute list as a whole. load reads the JSON array stored for a type and builds
 * one MuteWord per element, and save rewrites the entire array from the given list. To change the
 * list, a caller loads it, edits the ArrayList and saves it back.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import net.vvakame.util.jsonpullparser.util.JsonArray;
import net.vvakame.util.jsonpullparser.util.JsonHash;

/**
 * A muted word (type 1, in word) or muted client name (type 2, in clientName). Each type's list is
 * kept in its given order as a JSON array in the preference storage, under "mute_words_data_1" and
 * "mute_words_data_2".
 */
public class MuteWord {
    public String word;
    public String clientName;
    public Date createdAt;

    /**
     * Never null: nothing saved, or JSON that cannot be read, gives an empty list.
     */
    public static ArrayList<MuteWord> load(Context context, int type) {
        ArrayList<MuteWord> mutes = new ArrayList<>();
        // The key is the type number appended to a fixed prefix, so any int gets its own list; for
        // example, type 1 reads "mute_words_data_1".
        String json = AppPrefs.getPreferenceStorage(context).getString("mute_words_data_" + type);
        if (json != null) {
            try {
                // The whole text is parsed before the loop runs, so a format error leaves the list
                // empty rather than half filled.
                JsonArray array = JsonArray.fromString(json);
                for (int i = 0; i < array.size(); i++) {
                    JsonHash hash = array.getJsonHashOrNull(i);
                    MuteWord mute = new MuteWord();
                    mute.word = hash.getStringOrNull("word");
                    mute.clientName = hash.getStringOrNull("client_name");
                    mute.createdAt = new Date(hash.getLongOrNull("created_at"));
                    mutes.add(mute);
                }
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        }
        return mutes;
    }

    public static void save(Context context, int type, ArrayList<MuteWord> mutes) {
        JsonArray array = new JsonArray();
        for (MuteWord mute : mutes) {
            JsonHash hash = new JsonHash();
            hash.put("word", mute.word);
            hash.put("client_name", mute.clientName);
            // createdAt is stored as milliseconds since the epoch, and load turns that number back
            // into a Date.
            hash.put("created_at", mute.createdAt.getTime());
            array.add(hash);
        }
        AppPrefs.getPreferenceStorage(context).saveString("mute_words_data_" + type, array.toString());
    }
}
