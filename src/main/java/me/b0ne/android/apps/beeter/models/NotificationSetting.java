/*
 * Per-account alert options are read and written as Gson JSON under a key built from the user id.
 * The polling target lists live in BTNotification and are only read, filtered and rewritten here.
 * syncNotificationTargets is where the two meet: it treats the presence of a saved setting as the
 * sign that an account has been seen before.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;

import com.google.gson.Gson;

import java.util.Set;

import net.vvakame.util.jsonpullparser.util.JsonArray;

/**
 * How one account's notifications alert, kept as JSON in the preference storage under
 * "<userId>_notification_setting"; all on until saved otherwise. Which accounts are polled for new
 * tweets, mentions and DMs is kept in BTNotification's three target id lists.
 */
public class NotificationSetting {
    public boolean isEnableVibration = true;
    public boolean isEnableSound = true;
    public boolean isEnableLamp = true;

    public static NotificationSetting load(Context context, long userId) {
        String json = AppPrefs.getPreferenceStorage(context).getString(userId + "_notification_setting");
        // Gson builds the object through its no-argument constructor, so a key missing from the
        // saved JSON keeps the true default above.
        return json == null ? new NotificationSetting() : new Gson().fromJson(json, NotificationSetting.class);
    }

    public void save(Context context, long userId) {
        AppPrefs.getPreferenceStorage(context).saveString(userId + "_notification_setting", new Gson().toJson(this));
    }

    /**
     * True when no account is a target of any of the three notifications.
     */
    public static boolean isNotificationNobodyEnabled(Context context) {
        return BTNotification.getNewTweetsTargetIds(context).size() == 0
                && BTNotification.getMentionTargetIds(context).size() == 0
                && BTNotification.getDmTargetIds(context).size() == 0;
    }

    /**
     * Brings the target lists in line with the signed-in accounts: accounts no longer signed in are
     * dropped, and an account seen for the first time (no setting saved yet) gets its setting saved
     * and becomes a mention and DM target.
     */
    public static void syncNotificationTargets(Context context) {
        Set<Long> userIds = com.twitter.sdk.android.Twitter.getSessionManager().getSessionMap().keySet();
        // Filtering happens before new accounts are added, so a newly seen account is appended
        // after the kept ids; the new-tweets list never receives new accounts.
        JsonArray newTweetsIds = signedIn(BTNotification.getNewTweetsTargetIds(context), userIds);
        JsonArray mentionIds = signedIn(BTNotification.getMentionTargetIds(context), userIds);
        JsonArray dmIds = signedIn(BTNotification.getDmTargetIds(context), userIds);
        for (long userId : userIds) {
            String key = userId + "_notification_setting";
            // Saving the default setting here marks the account as seen, so later syncs do not add
            // it to the mention and DM lists again, even if it has been removed from them since.
            if (AppPrefs.getPreferenceStorage(context).getString(key) == null) {
                AppPrefs.getPreferenceStorage(context).saveString(key, new Gson().toJson(new NotificationSetting()));
                mentionIds.add(userId);
                dmIds.add(userId);
            }
        }
        // All three lists are written back even when nothing changed.
        BTNotification.setNewTweetsTargetIds(context, newTweetsIds);
        BTNotification.setMentionTargetIds(context, mentionIds);
        BTNotification.setDmTargetIds(context, dmIds);
    }

    private static JsonArray signedIn(JsonArray ids, Set<Long> userIds) {
        JsonArray kept = new JsonArray();
        for (int i = 0; i < ids.size(); i++) {
            if (userIds.contains(ids.getLongOrNull(i))) {
                kept.add(ids.getLongOrNull(i));
            }
        }
        return kept;
    }
}
