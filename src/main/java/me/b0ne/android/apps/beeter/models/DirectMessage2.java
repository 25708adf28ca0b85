/*
 * Converts twitter4j direct messages into Realm rows that screens can read. Callers first run
 * lookupUsers off the main thread to fill a process-wide user cache. from() then builds a row that
 * copies both users and every entity list into JSON strings. Static helpers parse those strings
 * when asked, toJson and fromJson move a message between screens as a string, and each Realm query
 * opens and closes its own Realm instance.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.vvakame.util.jsonpullparser.util.JsonArray;
import net.vvakame.util.jsonpullparser.util.JsonHash;

import twitter4j.DirectMessage;
import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

/**
 * A direct message kept in the account's Realm (AppPrefs.openRealm). The DM screens query the
 * fields id, senderScreenName and recipientScreenName by name. Both users are kept as their JSON
 * and the entities as JSON arrays, with the keys BTStatus uses ("displayUrl", "expandedUrl",
 * "screenName", "text", ...); a media hash also has "smallMediaUrlHttps".
 */
public class DirectMessage2 extends io.realm.RealmObject {
    /**
     * Stored columns. The *Json fields hold a serialized user or entity array, or null when from()
     * had no user to write.
     */
    long id;
    String text;
    Date createdAt;
    long senderId;
    long recipientId;
    String senderScreenName;
    String recipientScreenName;
    String senderJson;
    String recipientJson;
    String urlEntitiesJson;
    String userMentionEntitiesJson;
    String hashtagEntitiesJson;
    String mediaEntitiesJson;

    /**
     * 2 marks a row of the conversation list. It is set on loaded messages and never stored.
     */
    public transient int type;

    /**
     * Realm requires a public no-argument constructor for its model classes.
     */
    public DirectMessage2() {
    }

    public static DirectMessage2 from(DirectMessage message) {
        // The new object is not in any Realm until a caller adds it.
        DirectMessage2 dm = new DirectMessage2();
        dm.id = message.getId();
        dm.text = message.getText();
        dm.createdAt = message.getCreatedAt();
        dm.senderId = message.getSenderId();
        dm.recipientId = message.getRecipientId();

        // A user missing from the cache leaves that side's screen name and JSON null.
        // getSenderUser and getRecipientUser then return null.
        BTTwitterUser sender = lookupUser(dm.senderId);
        if (sender != null) {
            dm.senderScreenName = sender.screenName;
            dm.senderJson = sender.toJsonString();
        }
        BTTwitterUser recipient = lookupUser(dm.recipientId);
        if (recipient != null) {
            dm.recipientScreenName = recipient.screenName;
            dm.recipientJson = recipient.toJsonString();
        }

        JsonArray urls = new JsonArray();
        // start and end are copied as given, but getFormattedText replaces by matching strings and
        // never uses these offsets.
        for (URLEntity entity : message.getURLEntities()) {
            JsonHash hash = new JsonHash();
            hash.put("displayUrl", entity.getDisplayURL());
            hash.put("expandedUrl", entity.getExpandedURL());
            hash.put("text", entity.getText());
            hash.put("url", entity.getURL());
            hash.put("start", entity.getStart());
            hash.put("end", entity.getEnd());
            urls.add(hash);
        }
        dm.urlEntitiesJson = urls.toString();

        JsonArray mentions = new JsonArray();
        for (UserMentionEntity entity : message.getUserMentionEntities()) {
            JsonHash hash = new JsonHash();
            hash.put("id", entity.getId());
            hash.put("name", entity.getName());
            hash.put("screenName", entity.getScreenName());
            hash.put("text", entity.getText());
            hash.put("start", entity.getStart());
            hash.put("end", entity.getEnd());
            mentions.add(hash);
        }
        dm.userMentionEntitiesJson = mentions.toString();

        JsonArray hashtags = new JsonArray();
        for (HashtagEntity entity : message.getHashtagEntities()) {
            JsonHash hash = new JsonHash();
            hash.put("text", entity.getText());
            hash.put("start", entity.getStart());
            hash.put("end", entity.getEnd());
            hashtags.add(hash);
        }
        dm.hashtagEntitiesJson = hashtags.toString();

        JsonArray medias = new JsonArray();
        for (MediaEntity entity : message.getMediaEntities()) {
            JsonHash hash = new JsonHash();
            hash.put("displayUrl", entity.getDisplayURL());
            hash.put("expandedUrl", entity.getExpandedURL());
            hash.put("url", entity.getURL());
            hash.put("type", entity.getType());
            hash.put("mediaUrlHttps", entity.getMediaURLHttps());
            // The small size of the same image is its https URL with ":small" appended.
            hash.put("smallMediaUrlHttps", entity.getMediaURLHttps() + ":small");
            medias.add(hash);
        }
        dm.mediaEntitiesJson = medias.toString();
        return dm;
    }

    public static DirectMessage2 fromDirectMessage(DirectMessage message) {
        return from(message);
    }

    /**
     * The users lookupUsers has found in this process, by id.
     */
    private static final Map<Long, BTTwitterUser> knownUsers = new ConcurrentHashMap<>();

    /**
     * twitter4j gives a message with the ids of both sides only, so the tasks that fetch or send
     * messages call this off the main thread before from(): each user of the messages is asked of
     * the API once, with the active account. A failed lookup keeps the user found before, if any.
     */
    public static void lookupUsers(List<DirectMessage> messages) {
        // A set, so each user is asked once per call no matter how many messages include them. For
        // example, 10 messages between the same two users make 2 requests.
        Set<Long> userIds = new HashSet<>();
        for (DirectMessage message : messages) {
            userIds.add(message.getSenderId());
            userIds.add(message.getRecipientId());
        }
        for (long userId : userIds) {
            try {
                knownUsers.put(userId, BTTwitterUser.fromUser(TwitterHelper.createTwitter().showUser(userId)));
            } catch (TwitterException e) {
                // A failure is only logged, and the loop goes on with the next user.
                Log.e("beeter", "DirectMessage2:lookupUsers:" + e.getMessage());
            }
        }
    }

    /**
     * from() runs on the main thread, so it asks nothing of the API: a user lookupUsers has not
     * found gives null.
     */
    private static BTTwitterUser lookupUser(long userId) {
        return knownUsers.get(userId);
    }

    /**
     * Returns null when the JSON cannot be read.
     */
    public static DirectMessage2 fromJson(String json) {
        // dm stays null if parsing fails before the object is made. A failure after that point
        // returns the object partly filled.
        DirectMessage2 dm = null;
        try {
            JsonHash hash = JsonHash.fromString(json);
            dm = new DirectMessage2();
            dm.id = hash.getLongOrNull("id");
            dm.text = hash.getStringOrNull("text");
            Long createdAt = hash.getLongOrNull("created_at");
            // created_at is read as epoch milliseconds, and a missing key gives a null date.
            dm.createdAt = createdAt == null ? null : new Date(createdAt);
            dm.senderId = hash.getLongOrNull("sender_id");
            dm.recipientId = hash.getLongOrNull("recipient_id");
            dm.senderScreenName = hash.getStringOrNull("sender_screen_name");
            dm.recipientScreenName = hash.getStringOrNull("recipient_screen_name");
            // Nested values are turned back into text, so the fields hold JSON strings just as
            // from() writes them.
            dm.senderJson = toText(hash.get("sender"));
            dm.recipientJson = toText(hash.get("recipient"));
            dm.urlEntitiesJson = toText(hash.get("url_entities"));
            dm.userMentionEntitiesJson = toText(hash.get("user_mention_entities"));
            dm.hashtagEntitiesJson = toText(hash.get("hashtag_entities"));
            dm.mediaEntitiesJson = toText(hash.get("media_entities"));
        } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
            e.printStackTrace();
        }
        return dm;
    }

    private static String toText(Object json) {
        return json == null ? null : json.toString();
    }

    public static String toJson(DirectMessage2 dm) {
        StringWriter writer = new StringWriter();
        try {
            // On IOException the error is printed, and whatever text was written so far is
            // returned.
            DirectMessageJsonWriter.write(writer, dm);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    /**
     * The DM menu (MenuDialogFragment.newDmMenu) is opened with this string and reads the message
     * back with fromJson, so it is the message's JSON.
     */
    public static String getMessageId(DirectMessage2 dm) {
        return toJson(dm);
    }

    /**
     * The conversation list opens the same menu on the newest message of a conversation.
     */
    public static String toConversationKey(DirectMessage2 dm) {
        return toJson(dm);
    }

    /**
     * The highest message id stored for the account, or 0 when none is stored.
     */
    public static long getLatestMessageId(Context context, long userId) {
        // The id is copied out before close, because objects from a closed Realm cannot be read
        // any more.
        io.realm.Realm realm = AppPrefs.openRealm(context, userId);
        io.realm.RealmResults<DirectMessage2> messages = realm.where(DirectMessage2.class)
                .findAllSorted("id", io.realm.Sort.DESCENDING);
        // Sorted newest first. For example, stored ids 5, 9 and 7 give 9, and an empty Realm gives
        // 0.
        long latestId = messages.size() > 0 ? messages.get(0).id : 0L;
        realm.close();
        return latestId;
    }

    /**
     * Stale more than 90 seconds after DmConversationListFragment saved the fetch time (seconds)
     * under "<userId>_dm_data_saved_time"; never saved counts as stale.
     */
    public static boolean isDataStale(Context context, long userId) {
        // Both values are seconds. If saved is 1000, then 1091 gives 91, which is stale, and 1090
        // gives 90, which is not.
        int now = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000));
        int saved = AppPrefs.getPackageStorage(context).getInt(String.valueOf(userId) + "_dm_data_saved_time");
        return now - saved > 90;
    }

    /**
     * The text as markup: angle brackets escaped, newlines as <br />, links as their display URL,
     * mentions and hashtags wrapped in <u>, and the media link dropped (the image is shown).
     */
    public static String getFormattedText(DirectMessage2 dm) {
        // Angle brackets are escaped first so that the <br /> and <u> tags added afterwards stay
        // markup.
        String text = dm.text.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br />");
        JsonArray urls = getUrlEntities(dm);
        for (int i = 0; i < urls.size(); i++) {
            JsonHash url = urls.getJsonHashOrNull(i);
            // Replacement matches the string, not the offsets, so every occurrence of the short
            // URL is rewritten.
            text = text.replace(url.getStringOrNull("url"), "<u>" + url.getStringOrNull("displayUrl") + "</u>");
        }
        JsonArray medias = getMediaEntities(dm);
        for (int i = 0; i < medias.size(); i++) {
            // Each media URL is replaced with nothing. The final trim removes spaces left where it
            // began or ended the text.
            text = text.replace(medias.getJsonHashOrNull(i).getStringOrNull("url"), "");
        }
        JsonArray hashtags = getHashtagEntities(dm);
        for (int i = 0; i < hashtags.size(); i++) {
            String tag = "#" + hashtags.getJsonHashOrNull(i).getStringOrNull("text");
            // Every occurrence of the tag text is wrapped, in the same case as the entity gives
            // it.
            text = text.replace(tag, "<u>" + tag + "</u>");
        }
        JsonArray mentions = getUserMentionEntities(dm);
        for (int i = 0; i < mentions.size(); i++) {
            String mention = "@" + mentions.getJsonHashOrNull(i).getStringOrNull("screenName");
            text = text.replace(mention, "<u>" + mention + "</u>");
        }
        return text.trim();
    }

    public static String getText(DirectMessage2 dm) {
        return getFormattedText(dm);
    }

    public static String getDisplayText(DirectMessage2 dm) {
        return getFormattedText(dm);
    }

    public static BTTwitterUser getSenderUser(DirectMessage2 dm) {
        // Null when from() found no sender in the cache, or when fromJson got no "sender" value.
        return dm.senderJson == null ? null : BTTwitterUser.parseUser(dm.senderJson);
    }

    public static BTTwitterUser getSender(DirectMessage2 dm) {
        return getSenderUser(dm);
    }

    public static BTTwitterUser getRecipientUser(DirectMessage2 dm) {
        return dm.recipientJson == null ? null : BTTwitterUser.parseUser(dm.recipientJson);
    }

    public static JsonArray getUrlEntities(DirectMessage2 dm) {
        return parseArray(dm.urlEntitiesJson);
    }

    public static JsonArray getUserMentionEntities(DirectMessage2 dm) {
        return parseArray(dm.userMentionEntitiesJson);
    }

    public static JsonArray getHashtagEntities(DirectMessage2 dm) {
        return parseArray(dm.hashtagEntitiesJson);
    }

    public static JsonArray getMediaEntities(DirectMessage2 dm) {
        return parseArray(dm.mediaEntitiesJson);
    }

    /**
     * Never null: nothing stored, or JSON that cannot be read, gives an empty array.
     */
    private static JsonArray parseArray(String json) {
        // Starts empty so that a null column or unreadable JSON still gives an empty array.
        JsonArray array = new JsonArray();
        if (json != null) {
            try {
                array = JsonArray.fromString(json);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Instance accessors for callers that hold the object; the static helpers above take it as a
     * parameter instead.
     */
    public final long getId() {
        return id;
    }

    public final long getMessageId() {
        return id;
    }

    public final Date getCreatedAt() {
        return createdAt;
    }

    public final long getSenderId() {
        return senderId;
    }

    public final String getSenderScreenName() {
        return senderScreenName;
    }

    public final String getRecipientScreenName() {
        return recipientScreenName;
    }

    /**
     * The sender as JSON, as BTTwitterUser.parseUser reads it.
     */
    public final String getSenderJson() {
        return senderJson;
    }

    public final String getSender() {
        return senderJson;
    }

    /**
     * The other side of the conversation for the active account: the recipient of a message the
     * account sent, otherwise the sender.
     */
    public final String getPartnerScreenName() {
        // Decided against the session active at call time, so the same message shows a different
        // partner when another account is active.
        return senderId == TwitterHelper.getActiveSession().getId() ? recipientScreenName : senderScreenName;
    }
}
