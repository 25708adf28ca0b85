/*
 * Turns the tweet composer's current values into a Draft. Empty input is skipped, and the reply
 * status is looked up by id in the local BTStatus table.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;

import java.util.ArrayList;

/**
 * Saves a new draft from the tweet screen's values, through Draft.saveDraft. A draft keeps no
 * location, so latitude and longitude are not kept. The reply is the stored status with that id,
 * if any.
 */
public final class TweetDraft {

    public static void save(Context context, long userId, String text, ArrayList<String> mediaPaths,
                            double latitude, double longitude, long replyStatusId) {
        // A composer closed with nothing typed or attached leaves no draft.
        if (text.length() == 0 && (mediaPaths == null || mediaPaths.size() == 0)) {
            return;
        }
        BTStatus reply = null;
        if (replyStatusId > 0) {
            reply = BTStatus.selectQuery().where("statusId = ?", replyStatusId).executeSingle();
        }
        // No quote and a draftId of 0 are passed, so every call adds a new draft rather than
        // replacing one.
        Draft.saveDraft(context, userId, text, reply, null, mediaPaths, 0);
    }
}
