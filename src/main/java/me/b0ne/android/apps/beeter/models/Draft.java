/*
 * Realm model for a saved tweet draft. saveDraft builds a fresh instance from the composer's
 * values and hands it to AppPrefs.runRealmTransaction, while the static helpers move a draft into
 * and out of Gson JSON and read back its media name list. The reply and quote are flattened with
 * BTStatus.toJson, and the media names are stored as a JSON array so that a plain String field can
 * hold them.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An unsent tweet kept in the account's Realm (AppPrefs.openRealm), listed by createdAt. The reply
 * and quote statuses are kept as their JSON, the media as the names their bitmaps are saved under
 * in the temp storage (a JSON array).
 */
public class Draft extends io.realm.RealmObject {
    /**
     * These fields are package-private and carry no annotations. Realm and Gson both read and
     * write them by field name, so renaming one changes both the stored schema and the JSON keys.
     */
    long id;
    String text;
    String replyStatusJson;
    String quoteStatusJson;
    String mediaNamesJson;
    Date createdAt;

    public Draft() {
    }

    /**
     * Saves into the Realm of userId. A draftId above 0 replaces that draft; otherwise a new one is
     * added, with the current time in milliseconds as its id.
     */
    public static void saveDraft(Context context, long userId, String text, BTStatus reply, BTStatus quote,
                                 ArrayList<String> mediaPaths, long draftId) {
        Draft draft = new Draft();
        // Example: draftId 0 with the clock at 1500000000000 gives id 1500000000000, while draftId
        // 42 keeps id 42.
        draft.id = draftId > 0 ? draftId : System.currentTimeMillis();
        draft.text = text;
        draft.replyStatusJson = reply == null ? null : reply.toJson();
        draft.quoteStatusJson = quote == null ? null : quote.toJson();
        // A null media list is stored as "[]", never as null.
        draft.mediaNamesJson = new Gson().toJson(mediaPaths == null ? new ArrayList<String>() : mediaPaths);
        // createdAt is reset on every save, so a replaced draft also moves to the newest position
        // in the createdAt listing.
        draft.createdAt = new Date();
        AppPrefs.runRealmTransaction(context, userId, draft);
    }

    public static String toJson(Draft draft) {
        return new Gson().toJson(draft);
    }

    public static Draft fromJson(String json) {
        return new Gson().fromJson(json, Draft.class);
    }

    public static Draft parse(String json) {
        return fromJson(json);
    }

    public static ArrayList<String> getMediaNames(Draft draft) {
        ArrayList<String> names = new ArrayList<String>();
        if (draft.mediaNamesJson != null) {
            names = new Gson().fromJson(draft.mediaNamesJson, new TypeToken<ArrayList<String>>(){}.getType());
        }
        return names;
    }

    /**
     * The names the draft's media are kept under in the temp storage, as MediaUrlUtils.clearTempUri
     * takes them.
     */
    public static List<String> getTempUris(Draft draft) {
        return getMediaNames(draft);
    }

    public final long getId() {
        return id;
    }

    public final String getText() {
        return text;
    }

    public final String getReplyStatusJson() {
        return replyStatusJson;
    }

    public final String getQuoteStatusJson() {
        return quoteStatusJson;
    }

    public final Date getCreatedAt() {
        return createdAt;
    }
}
