/*
 * Stores per-account notifications as two kinds of rows. dataType 0 rows form the merged
 * notification list, which trimNotifications caps, and dataType 1 rows form the activity log.
 * Nested users, statuses and direct messages are persisted as JSON strings, and the getters decode
 * them lazily and cache the result in non-column fields. addNotification drives the flow: it
 * copies the incoming notification, lets mergeNotification fold earlier entries for the same DM or
 * status into the copy and save it, and then saves the original as an activity row. The static
 * helpers at the end keep notification-service settings in the app's preference and package
 * storages rather than in the table.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.b0ne.android.apps.beeter.models.config.AdConfig;
import net.vvakame.util.jsonpullparser.util.JsonArray;
import net.vvakame.util.jsonpullparser.util.JsonUtil;

@Table(name = "bt_notification")
public class BTNotification extends Model {

    @Column(name = "ownerId", indexGroups = { "group1" })
    public long ownerId;
    /**
     * type decides which nested object matters. mergeNotification compares type 2 by direct
     * message id, type 3 by favorited status and type 6 by retweeted status.
     */
    @Column(name = "type", indexGroups = { "group1" })
    public int type;
    /**
     * addNotification sets this to the time of the call. It is used for ordering and as the trim
     * cutoff.
     */
    @Column(name = "dateTime", indexGroups = { "group1" })
    public Date dateTime;
    /**
     * 0 marks list entries and 1 marks activity entries. The queries below filter on these two
     * values.
     */
    @Column(name = "dataType", indexGroups = { "group1" })
    public int dataType = 0;
    /**
     * hasUnread looks for false here across every row of the owner, and markAllRead sets it to
     * true on all of them.
     */
    @Column(name = "isAlreadyRead")
    public Boolean isAlreadyRead = false;
    @Column(name = "message")
    public String message;
    @Column(name = "sourceUserJson")
    public String sourceUserJson;
    public BTTwitterUser sourceUser;
    @Column(name = "targetUserJson")
    public String targetUserJson;
    public BTTwitterUser targetUser;
    @Column(name = "followedUserJson")
    public String followedUserJson;
    public BTTwitterUser followedUser;
    @Column(name = "favoritedStatusJson")
    public String favoritedStatusJson;
    public BTStatus favoritedStatus;
    @Column(name = "quotedStatusJson")
    public String quotedStatusJson;
    public BTStatus quotedStatus;
    @Column(name = "mentionsStatusJson")
    public String mentionsStatusJson;
    public BTStatus mentionsStatus;
    @Column(name = "retweetStatusJson")
    public String retweetStatusJson;
    public BTStatus retweetStatus;
    @Column(name = "directMessageJson")
    public String directMessageJson;
    public DirectMessage2 directMessage;
    @Column(name = "sourceUserListJson")
    public String sourceUserListJson;
    public List<BTTwitterUser> sourceUserList;

    public BTNotification() {
        super();
    }

    /**
     * Sets only the owner and type. dateTime is filled in by addNotification.
     */
    public BTNotification(long ownerId, int type) {
        super();
        this.ownerId = ownerId;
        this.type = type;
    }

    /**
     * Copies every column and the decoded objects, which makes other parse and cache its JSON as a
     * side effect. The decoded objects are shared, not cloned. The row id is not copied, so saving
     * the copy inserts a new row.
     */
    private BTNotification(BTNotification other) {
        ownerId = other.ownerId;
        type = other.type;
        dateTime = other.dateTime;
        dataType = other.dataType;
        isAlreadyRead = other.isAlreadyRead;
        message = other.message;
        sourceUserJson = other.sourceUserJson;
        sourceUser = other.getSourceUser();
        targetUserJson = other.targetUserJson;
        targetUser = other.getTargetUser();
        followedUserJson = other.followedUserJson;
        followedUser = other.getFollowedUser();
        favoritedStatusJson = other.favoritedStatusJson;
        favoritedStatus = other.getFavoritedStatus();
        quotedStatusJson = other.quotedStatusJson;
        quotedStatus = other.getQuotedStatus();
        mentionsStatusJson = other.mentionsStatusJson;
        mentionsStatus = other.getMentionsStatus();
        retweetStatusJson = other.retweetStatusJson;
        retweetStatus = other.getRetweetStatus();
        directMessageJson = other.directMessageJson;
        directMessage = other.getDirectMessage();
        sourceUserListJson = other.sourceUserListJson;
        sourceUserList = other.getSourceUserList();
    }

    /**
     * Returns the cached user if there is one. Otherwise it parses sourceUserJson once and caches
     * the result, and it returns null when there is no JSON. The cache is not refreshed if
     * sourceUserJson is later assigned directly.
     */
    public final BTTwitterUser getSourceUser() {
        if (sourceUser != null) {
            return sourceUser;
        }

        if (sourceUser == null && sourceUserJson != null) {
            sourceUser = BTTwitterUser.parseUser(sourceUserJson);
        }

        return sourceUser;
    }

    /**
     * Keeps the object and its JSON in step. A null argument fails on the toJsonString call.
     */
    public final void setSourceUser(BTTwitterUser sourceUser) {
        this.sourceUser = sourceUser;
        this.sourceUserJson = sourceUser.toJsonString();
    }

    /**
     * Follows the same lazy parse-and-cache rule as getSourceUser, for targetUserJson.
     */
    public final BTTwitterUser getTargetUser() {
        if (targetUser != null) {
            return targetUser;
        }

        if (targetUser == null && targetUserJson != null) {
            targetUser = BTTwitterUser.parseUser(targetUserJson);
        }

        return targetUser;
    }

    public final void setTargetUser(BTTwitterUser targetUser) {
        this.targetUser = targetUser;
        this.targetUserJson = targetUser.toJsonString();
    }

    /**
     * Uses the same rule for followedUserJson. There is no setter, so this JSON is only assigned
     * directly.
     */
    public final BTTwitterUser getFollowedUser() {
        if (followedUser != null) {
            return followedUser;
        }

        if (followedUser == null && followedUserJson != null) {
            followedUser = BTTwitterUser.parseUser(followedUserJson);
        }

        return followedUser;
    }

    /**
     * Parses with BTStatus.fromJson on first use and caches the result. It returns null while
     * favoritedStatusJson is null.
     */
    public final BTStatus getFavoritedStatus() {
        if (favoritedStatus != null) {
            return favoritedStatus;
        }

        if (favoritedStatusJson != null) {
            favoritedStatus = BTStatus.fromJson(favoritedStatusJson);
        }

        return favoritedStatus;
    }

    public final BTStatus getQuotedStatus() {
        if (quotedStatus != null) {
            return quotedStatus;
        }

        if (quotedStatusJson != null) {
            quotedStatus = BTStatus.fromJson(quotedStatusJson);
        }

        return quotedStatus;
    }

    /**
     * Updates both forms, taking the JSON from BTStatus.toJson.
     */
    public final void setQuotedStatus(BTStatus quotedStatus) {
        this.quotedStatus = quotedStatus;
        this.quotedStatusJson = quotedStatus.toJson();
    }

    public final BTStatus getMentionsStatus() {
        if (mentionsStatus != null) {
            return mentionsStatus;
        }

        if (mentionsStatusJson != null) {
            mentionsStatus = BTStatus.fromJson(mentionsStatusJson);
        }

        return mentionsStatus;
    }

    public final BTStatus getRetweetStatus() {
        if (retweetStatus != null) {
            return retweetStatus;
        }

        if (retweetStatusJson != null) {
            retweetStatus = BTStatus.fromJson(retweetStatusJson);
        }

        return retweetStatus;
    }

    /**
     * Decodes with DirectMessage2.fromJson and caches the result. mergeNotification compares type
     * 2 rows through this getter.
     */
    public final DirectMessage2 getDirectMessage() {
        if (directMessage != null) {
            return directMessage;
        }

        if (directMessageJson != null) {
            directMessage = DirectMessage2.fromJson(directMessageJson);
        }

        return directMessage;
    }

    /**
     * Unlike the other getters, this one never returns null: with no JSON it caches and returns a
     * new empty list. Adding to the returned list changes only the cache, so setSourceUserList
     * must be called before save to rewrite sourceUserListJson.
     */
    public final List<BTTwitterUser> getSourceUserList() {
        if (sourceUserList != null) {
            return sourceUserList;
        }

        if (sourceUserListJson != null) {
            sourceUserList = BTTwitterUser.parseUserList(sourceUserListJson);
        } else {
            sourceUserList = new ArrayList<BTTwitterUser>();
        }

        return sourceUserList;
    }

    /**
     * Rewrites the JSON column from the list. Call it after changing the list and before save.
     */
    public final void setSourceUserList(List<BTTwitterUser> sourceUserList) {
        this.sourceUserList = sourceUserList;
        this.sourceUserListJson = BTTwitterUser.toJsonList(sourceUserList);
    }

    /**
     * Writes one JSON object with snake_case keys in a fixed order, each pair except the last
     * followed by a comma. Nested values go through the getters, so unparsed columns are decoded
     * first. An IOException is printed and null is returned.
     */
    public final String toJson() {
        String json = null;
        try {
            Writer writer = new StringWriter();
            writer.write("{");
            JsonUtil.putKey(writer, "owner_id");
            JsonUtil.put(writer, ownerId);
            writer.write(",");

            JsonUtil.putKey(writer, "type");
            JsonUtil.put(writer, type);
            writer.write(",");

            JsonUtil.putKey(writer, "date_time");
            JsonUtil.put(writer, dateTime);
            writer.write(",");

            JsonUtil.putKey(writer, "data_type");
            JsonUtil.put(writer, dataType);
            writer.write(",");

            JsonUtil.putKey(writer, "is_already_read");
            JsonUtil.put(writer, isAlreadyRead);
            writer.write(",");

            JsonUtil.putKey(writer, "message");
            JsonUtil.put(writer, message);
            writer.write(",");

            JsonUtil.putKey(writer, "source_user");
            BTTwitterUserJson.writeUser(writer, getSourceUser());
            writer.write(",");

            JsonUtil.putKey(writer, "target_user");
            BTTwitterUserJson.writeUser(writer, getTargetUser());
            writer.write(",");

            JsonUtil.putKey(writer, "followed_user");
            BTTwitterUserJson.writeUser(writer, getFollowedUser());
            writer.write(",");

            JsonUtil.putKey(writer, "favorited_status");
            StatusJson.writeStatus(writer, getFavoritedStatus());
            writer.write(",");

            JsonUtil.putKey(writer, "quoted_status");
            StatusJson.writeStatus(writer, getQuotedStatus());
            writer.write(",");

            JsonUtil.putKey(writer, "mentions_status");
            StatusJson.writeStatus(writer, getMentionsStatus());
            writer.write(",");

            JsonUtil.putKey(writer, "retweet_status");
            StatusJson.writeStatus(writer, getRetweetStatus());
            writer.write(",");

            JsonUtil.putKey(writer, "direct_message");
            DirectMessageJsonWriter.write(writer, getDirectMessage());
            writer.write(",");

            JsonUtil.putKey(writer, "source_user_list");
            BTTwitterUserJson.writeUsers(writer, getSourceUserList());
            // The last pair closes the object instead of adding a comma. A new key must go before
            // it, with its own comma.
            writer.write("}");
            writer.flush();
            json = writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return json;
    }

    public static From selectQuery() {
        return new Select().from(BTNotification.class);
    }

    private static From deleteQuery() {
        return new Delete().from(BTNotification.class);
    }

    /**
     * Returns list entries only, newest first, at most getMaxNotifications rows. Activity rows are
     * excluded.
     */
    public static List<BTNotification> getNotifications(Context context, long ownerId) {
        int limit = getMaxNotifications(context);
        return selectQuery()
                .where("ownerId = ? and dataType = ?", ownerId, 0)
                .limit(limit)
                .orderBy("dateTime DESC")
                .execute();
    }

    public static int countNotifications(Context context, long ownerId) {
        int limit = getMaxNotifications(context);
        return selectQuery()
                .where("ownerId = ? and dataType = ?", ownerId, 0)
                .limit(limit)
                .count();
    }

    /**
     * Once the list has reached the cap, the oldest kept entry's time becomes the cutoff and older
     * list entries are deleted. For example, with a cap of 12 and 15 entries stored, the 12th
     * newest gives the cutoff and the 3 older rows are removed. Rows with exactly the cutoff time
     * are kept. Below the cap, nothing is deleted.
     */
    public static void trimNotifications(Context context, long ownerId) {
        int maxItems = getMaxNotifications(context);
        List<BTNotification> nList = getNotifications(context, ownerId);
        if (nList.size() >= maxItems) {
            BTNotification n = nList.get(nList.size() - 1);
            // The cutoff is passed as epoch milliseconds, the Long form AADateSerializer produces
            // for Date values.
            deleteQuery()
                    .where("ownerId = ? and dataType = ? and dateTime < ?",
                            ownerId, 0, n.dateTime.getTime())
                    .execute();
        }
    }

    /**
     * The cap is 12 normally and 50 with the isBeeterS flag. AdConfig is read on every call.
     */
    private static int getMaxNotifications(Context context) {
        // MAX 50
        int maxItems = 12;
        if (AdConfig.load(context).isBeeterS) {
            maxItems = 50;
        }
        return maxItems;
    }

    /**
     * Each call stores two rows: the merged copy as a list entry, then this object as an activity
     * entry. The copy keeps the caller's dataType, which is 0 unless it was set beforehand. The
     * list is not trimmed here; trimNotifications does that separately.
     */
    public static void addNotification(long ownerId, BTNotification notification) {
        // The timestamp is set before copying, so both rows get the same dateTime.
        notification.dateTime = new Date();

        // 既に同じ通知がないかどうかを確認する。
        // Favorite / Retweet の場合には 1 つに集約する
        mergeNotification(ownerId, new BTNotification(notification));

        // dataType is changed only after the copy was taken, so the copy keeps its own value.
        notification.dataType = 1;
        notification.save();
    }

    /**
     * Returns activity rows in storage order, with no orderBy or limit.
     */
    public static List<BTNotification> getActivityNotifications(long ownerId) {
        return selectQuery()
                .where("ownerId = ? and dataType = ?", ownerId, 1)
                .execute();
    }

    public static int countActivityNotifications(long ownerId) {
        return selectQuery()
                .where("ownerId = ? and dataType = ?", ownerId, 1)
                .count();
    }

    /**
     * For DMs (type 2), earlier rows with the same message id are dropped. For favorites (3) and
     * retweets (6), earlier list entries (dataType 0) on the same status are deleted and their
     * source users are carried over. For example, an earlier row listing two users becomes one new
     * row listing three. Every stored row of these types must hold its nested object, or the
     * comparison throws.
     */
    private static void mergeNotification(long ownerId, BTNotification notification) {
        int type = notification.type;
        // DM duplicates are matched without a dataType filter, so an earlier activity row for the
        // same message is deleted too.
        if (type == 2) {
            List<BTNotification> allDM = selectQuery()
                    .where("ownerId = ? and type = ?", ownerId, 2)
                    .execute();
            for (BTNotification dmNotification : allDM) {
                if (dmNotification.getDirectMessage().getId()
                        == notification.getDirectMessage().getId()) {
                    dmNotification.delete();
                }
            }
        }

        if (type == 3) {
            List<BTNotification> allFav = selectQuery()
                    .where("ownerId = ? and type = ? and dataType = ?", ownerId, 3, 0)
                    .execute();
            for (BTNotification faveNotification : allFav) {
                if (faveNotification.getFavoritedStatus().statusId
                        == notification.getFavoritedStatus().statusId) {
                    List<BTTwitterUser> originalUserList = faveNotification.getSourceUserList();
                    originalUserList.add(notification.getSourceUser());
                    notification.setSourceUserList(originalUserList);
                    faveNotification.delete();
                }
            }
        }

        if (type == 6) {
            List<BTNotification> allRetweet = selectQuery()
                    .where("ownerId = ? and type = ? and dataType = ?", ownerId, 6, 0)
                    .execute();
            for (BTNotification rtNotification : allRetweet) {
                if (rtNotification.getRetweetStatus().statusId
                        == notification.getRetweetStatus().statusId) {
                    List<BTTwitterUser> originalUserList = rtNotification.getSourceUserList();
                    originalUserList.add(notification.getSourceUser());
                    notification.setSourceUserList(originalUserList);
                    rtNotification.delete();
                }
            }
        }

        // Saved whether or not anything was merged, so every call adds exactly one row here.
        notification.save();
    }

    /**
     * Clears only the activity log. List entries stay.
     */
    public static void deleteActivityNotifications(long ownerId) {
        deleteQuery()
                .where("ownerId = ? and dataType = ?", ownerId, 1)
                .execute();
    }

    /**
     * Checks list and activity rows together.
     */
    public static boolean hasUnread(long ownerId) {
        return selectQuery()
                .where("ownerId = ? and isAlreadyRead = ?", ownerId, false)
                .count() > 0;
    }

    /**
     * Saves each row separately, all inside one transaction so the changes commit together.
     */
    public static void markAllRead(long ownerId) {
        ActiveAndroid.beginTransaction();

        List<BTNotification> allItems = selectQuery()
                .where("ownerId = ?", ownerId)
                .execute();
        for (BTNotification bn : allItems) {
            bn.isAlreadyRead = true;
            bn.save();
        }

        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    /**
     * Removes both list and activity rows of the owner. The service settings below are untouched.
     */
    public static void deleteAll(long ownerId) {
        deleteQuery()
                .where("ownerId = ?", ownerId)
                .execute();
    }

    /* Service 関連 */

    public static JsonArray getMentionTargetIds(Context context) {
        // A missing value and a parse failure both return a freshly constructed JsonArray. A parse error
        // is only logged.
        String customValueString = AppPrefs.getPreferenceStorage(context)
                .getString("notification_service_mention_target_ids");

        JsonArray targetIds = new JsonArray();
        if (customValueString != null) {
            try {
                targetIds = JsonArray.fromString(customValueString);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        }
        return targetIds;
    }

    /**
     * Stored via toString, which has to parse back through JsonArray.fromString for the getter to recover the
     * value.
     */
    public static void setMentionTargetIds(Context context, JsonArray ids) {
        AppPrefs.getPreferenceStorage(context)
                .saveString("notification_service_mention_target_ids", ids.toString());
    }

    /**
     * Follows the same read pattern as getMentionTargetIds under its own preference key, which
     * setNewTweetsTargetIds writes.
     */
    public static JsonArray getNewTweetsTargetIds(Context context) {
        String customValueString = AppPrefs.getPreferenceStorage(context)
                .getString("notification_service_new_tweets_target_ids");

        JsonArray targetIds = new JsonArray();
        if (customValueString != null) {
            try {
                targetIds = JsonArray.fromString(customValueString);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        }
        return targetIds;
    }

    /**
     * Stores ids.toString(), which the getter reads back through JsonArray.fromString.
     */
    public static void setNewTweetsTargetIds(Context context, JsonArray ids) {
        AppPrefs.getPreferenceStorage(context)
                .saveString("notification_service_new_tweets_target_ids", ids.toString());
    }

    /**
     * Follows the same read pattern for the DM key. A missing value or a parse failure yields an
     * empty array.
     */
    public static JsonArray getDmTargetIds(Context context) {
        String customValueString = AppPrefs.getPreferenceStorage(context)
                .getString("notification_service_dm_target_ids");

        JsonArray targetIds = new JsonArray();
        if (customValueString != null) {
            try {
                targetIds = JsonArray.fromString(customValueString);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        }
        return targetIds;
    }

    /**
     * Writes the key that getDmTargetIds reads, in the same toString form.
     */
    public static void setDmTargetIds(Context context, JsonArray ids) {
        AppPrefs.getPreferenceStorage(context)
                .saveString("notification_service_dm_target_ids", ids.toString());
    }

    /**
     * Kept in package storage, unlike the target id lists, which live in preference storage.
     * isServiceInitialized reads the same key, so both strings must match exactly.
     */
    public static void markServiceInitialized(Context context) {
        AppPrefs.getPackageStorage(context).saveBoolean("isServiceIntialized", true);
    }

    public static boolean isServiceInitialized(Context context) {
        return AppPrefs.getPackageStorage(context).getBoolean("isServiceIntialized");
    }

    /**
     * Stores the value as given. getNextAlarm returns it from the same package storage key.
     */
    public static void setNextAlarm(Context context, long next) {
        AppPrefs.getPackageStorage(context).saveLong("notification_next_alarm", next);
    }

    public static long getNextAlarm(Context context) {
        return AppPrefs.getPackageStorage(context).getLong("notification_next_alarm");
    }
}
