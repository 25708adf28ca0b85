/*
 * Persists Twitter user profiles as ActiveAndroid rows in bt_twitter_user and also moves them
 * through JSON strings kept in the package key-value storage. fromUser copies a twitter4j User
 * into an instance, BTTwitterUserJson writes and reads instances, and the static helpers store
 * them under keys built from a user id, for the current user, per-id user data, followed ids and
 * the followed-users list. switchAccount changes the active Twitter session, which
 * fetchAndSaveFriends and isFollowLimited then read. The staleness and follow-rate checks compare
 * stored Unix-second timestamps with the current time.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.b0ne.android.orcommon.KVStorage;
import me.b0ne.android.orcommon.Utils;

import rx.Observable;
import rx.Observer;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.URLEntity;
import twitter4j.User;

@Table(name = "bt_twitter_user")
public class BTTwitterUser extends Model {

    /**
     * Shares index group group1 with listType, so ActiveAndroid builds one composite index over
     * these two columns.
     */
    @Column(notNull = true, indexGroups = {"group1"}, name = "userId")
    long userId;

    @Column(notNull = true, name = "name") public String name;

    @Column(notNull = true, name = "screenName") public String screenName;

    @Column(name = "location") public String location;

    @Column(name = "description") String description;

    @Column(name = "isContributorsEnabled") Boolean contributorsEnabled;

    @Column(name = "isVerified") public Boolean isVerified;

    @Column(name = "profileImgUrl") public String profileImageURL;

    @Column(name = "biggerProfileImgUrl") String biggerProfileImageURL;

    @Column(name = "miniProfileImgUrl") public String miniProfileImageURL;

    @Column(name = "originalProfileImgUrl") public String originalProfileImageURL;

    @Column(name = "profileImgUrlHttps") public String profileImgUrlHttps;

    @Column(name = "biggerProfileImgUrlHttps") public String biggerProfileImgUrlHttps;

    @Column(name = "miniProfileImgUrlHttps") String miniProfileImgUrlHttps;

    @Column(name = "originalProfileImgUrlHttps") public String originalProfileImgUrlHttps;

    @Column(name = "isDefaultProfileImg") Boolean isDefaultProfileImage;

    @Column(name = "url") String url;

    @Column(name = "isProtected") public Boolean isProtected;

    @Column(name = "isFollowRequestSent") Boolean followRequestSent;

    @Column(name = "friendsCount") public int friendsCount;

    @Column(name = "followersCount") public int followersCount;

    @Column(name = "profileBackgroundColor") public String profileBackgroundColor;

    @Column(name = "profileTextColor") String profileTextColor;

    @Column(name = "profileLinkColor") public String profileLinkColor;

    @Column(name = "isProfileUseBackgroundImg") Boolean profileUseBackgroundImg;

    @Column(name = "favouritesCount") public int favouritesCount;

    @Column(name = "statusesCount") public int statusesCount;

    @Column(name = "listedCount") public int listedCount;

    @Column(name = "createdAt") Date createdAt;

    @Column(name = "profileBannerUrl") public String profileBannerUrl;

    @Column(name = "profileBannerRetinaUrl") public String profileBannerRetinaUrl;

    @Column(name = "profileBannerIPadUrl") String profileBannerIPadUrl;

    @Column(name = "profileBannerIPadRetinaUrl") String profileBannerIPadRetinaUrl;

    @Column(name = "profileBannerMobileUrl") String profileBannerMobileUrl;

    @Column(name = "profileBannerMobileRetinaUrl") public String profileBannerMobileRetinaUrl;

    /**
     * Not a column, so it is not stored in the table. fromUser fills it with one hash per
     * description URL holding url, displayUrl, expandedUrl, text, start and end.
     * getDescriptionUrlEntities substitutes an empty array when it is null.
     */
    net.vvakame.util.jsonpullparser.util.JsonArray descriptionUrlEntities;

    /**
     * Not a column either; fromUser fills it from the profile URL entity with the same six keys as
     * the description entities.
     */
    public net.vvakame.util.jsonpullparser.util.JsonHash urlEntity;

    @Column(name = "isFollowingYou") Boolean followingYou;

    UserRelationship relationship;

    /**
     * 0より大きければ getUserId() は userId の代わりにこちらを返す
     */
    long legacyId;

    @Column(indexGroups = {"group1"}, name = "listType")
    public int listType = 200;

    public final long getUserId() {
        return this.legacyId > 0 ? this.legacyId : this.userId;
    }

    public final String getFormattedDescription() {
        String desc = this.description;

        net.vvakame.util.jsonpullparser.util.JsonArray urlEntities = this.getDescriptionUrlEntities();
        for (int i = 0; i < urlEntities.size(); i++) {
            net.vvakame.util.jsonpullparser.util.JsonHash entity = urlEntities.getJsonHashOrNull(i);
            String displayUrl = entity.getStringOrNull("displayUrl");
            String matchedUrl = entity.getStringOrNull("text");
            // Entities without a text value are skipped, since there is nothing to look for in the
            // description.
            if (matchedUrl != null) {
                desc = desc.replace(matchedUrl, "<u>" + displayUrl + "</u>");
            }
        }

        com.twitter.Extractor ex = new com.twitter.Extractor();
        List<String> extractedMentionedScreennames = ex.extractMentionedScreennames(desc);
        for (String mentionedName : extractedMentionedScreennames) {
            desc = desc.replace("@" + mentionedName, "<u>@" + mentionedName + "</u>");
        }

        return desc;
    }

    /**
     * Removes every <u> and </u> tag from the stored description; description must be non-null.
     */
    public final String getPlainDescription() {
        return this.description.replace("<u>", "").replace("</u>", "");
    }

    public final net.vvakame.util.jsonpullparser.util.JsonArray getDescriptionUrlEntities() {
        return this.descriptionUrlEntities == null ? new net.vvakame.util.jsonpullparser.util.JsonArray() : this.descriptionUrlEntities;
    }

    /**
     * For example ".../abc.png" becomes ".../abc_200x200.png", and ".../abc" becomes
     * ".../abc_200x200".
     */
    public final String getBigProfileImageUrl() {
        // originalProfileImgUrlHttps must be non-null. The optional group captures a dot-extension
        // anchored at the end, and $1 puts it back after the size suffix.
        return originalProfileImgUrlHttps.replaceFirst("(\\.\\w+)?$", "_200x200$1");
    }

    /**
     * Serializes through BTTwitterUserJson and returns null if writing throws IOException.
     */
    public final String toJsonString() {
        String result = null;

        try {
            StringWriter writer = new StringWriter();
            BTTwitterUserJson.writeUser(writer, this);
            result = writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A null input gives null. legacyId stays 0 and followingYou is always false. The bigger http
     * image URL, url and description entities other than those below are not copied.
     */
    public static BTTwitterUser fromUser(User user) {
        if (user == null) {
            return null;
        }

        BTTwitterUser btUser = new BTTwitterUser();

        btUser.name = user.getName();
        btUser.screenName = user.getScreenName();
        btUser.originalProfileImgUrlHttps = user.getOriginalProfileImageURLHttps();
        btUser.profileImgUrlHttps = user.getProfileImageURLHttps();
        btUser.miniProfileImgUrlHttps = user.getMiniProfileImageURLHttps();
        btUser.biggerProfileImgUrlHttps = user.getBiggerProfileImageURLHttps();
        btUser.profileImageURL = user.getProfileImageURL();
        btUser.miniProfileImageURL = user.getMiniProfileImageURL();
        btUser.originalProfileImageURL = user.getOriginalProfileImageURL();
        btUser.userId = user.getId();

        btUser.contributorsEnabled = user.isContributorsEnabled();
        btUser.isProtected = user.isProtected();
        btUser.location = user.getLocation();
        btUser.followRequestSent = user.isFollowRequestSent();
        btUser.profileBackgroundColor = user.getProfileBackgroundColor();
        btUser.profileTextColor = user.getProfileTextColor();
        btUser.profileLinkColor = user.getProfileLinkColor();
        btUser.profileUseBackgroundImg = user.isProfileUseBackgroundImage();
        btUser.friendsCount = user.getFriendsCount();
        btUser.followersCount = user.getFollowersCount();
        btUser.favouritesCount = user.getFavouritesCount();
        btUser.statusesCount = user.getStatusesCount();
        btUser.listedCount = user.getListedCount();
        btUser.createdAt = user.getCreatedAt();
        btUser.profileBannerUrl = user.getProfileBannerURL();
        btUser.profileBannerRetinaUrl = user.getProfileBannerRetinaURL();
        btUser.profileBannerIPadUrl = user.getProfileBannerIPadURL();
        btUser.profileBannerIPadRetinaUrl = user.getProfileBannerIPadRetinaURL();
        btUser.profileBannerMobileUrl = user.getProfileBannerMobileURL();
        btUser.profileBannerMobileRetinaUrl = user.getProfileBannerMobileRetinaURL();
        btUser.isVerified = user.isVerified();
        btUser.followingYou = false;

        URLEntity[] descriptionUrlEntities = user.getDescriptionURLEntities();
        net.vvakame.util.jsonpullparser.util.JsonArray entities = new net.vvakame.util.jsonpullparser.util.JsonArray();
        // The description entity array is iterated directly, so it must not be null; an empty
        // array gives an empty entity list.
        for (URLEntity entity : descriptionUrlEntities) {
            net.vvakame.util.jsonpullparser.util.JsonHash entityMap = new net.vvakame.util.jsonpullparser.util.JsonHash();
            entityMap.put("url", entity.getURL());
            entityMap.put("displayUrl", entity.getDisplayURL());
            entityMap.put("expandedUrl", entity.getExpandedURL());
            entityMap.put("text", entity.getText());
            entityMap.put("start", entity.getStart());
            entityMap.put("end", entity.getEnd());
            entities.add(entityMap);
        }
        btUser.descriptionUrlEntities = entities;

        btUser.description = user.getDescription();

        // The profile URL entity's getters are called directly, so user.getURLEntity() must return
        // non-null here.
        URLEntity urlEntity = user.getURLEntity();
        net.vvakame.util.jsonpullparser.util.JsonHash urlEntityMap = new net.vvakame.util.jsonpullparser.util.JsonHash();
        urlEntityMap.put("url", urlEntity.getURL());
        urlEntityMap.put("displayUrl", urlEntity.getDisplayURL());
        urlEntityMap.put("expandedUrl", urlEntity.getExpandedURL());
        urlEntityMap.put("text", urlEntity.getText());
        urlEntityMap.put("start", urlEntity.getStart());
        urlEntityMap.put("end", urlEntity.getEnd());
        btUser.urlEntity = urlEntityMap;

        return btUser;
    }

    /**
     * Returns an empty list when the input is null or parsing fails. The parsed users are copied
     * into a fresh ArrayList, so callers get that concrete type.
     */
    private static ArrayList<BTTwitterUser> parseUsersOrEmpty(String jsonArrayString) {
        ArrayList<BTTwitterUser> users = new ArrayList<>();
        if (jsonArrayString != null) {
            try {
                users.addAll(BTTwitterUserJson.parseUsers(jsonArrayString));
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        }
        return users;
    }

    /**
     * Uses the same fallback as parseUsersOrEmpty but returns the parser's list as it is. On null
     * input or a parse failure, the result is an empty ArrayList.
     */
    public static List<BTTwitterUser> parseUserList(String jsonArrayString) {
        List<BTTwitterUser> users = new ArrayList<>();
        if (jsonArrayString != null) {
            try {
                users = BTTwitterUserJson.parseUsers(jsonArrayString);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        }
        return users;
    }

    /**
     * On an IOException, whatever text was written before the failure is returned rather than
     * null.
     */
    private static String toJsonArray(ArrayList<BTTwitterUser> users) {
        StringWriter sw = new StringWriter();
        try {
            BTTwitterUserJson.writeUserList(sw, users);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sw.toString();
    }

    /**
     * Public counterpart of toJsonArray that accepts any List, with the same behaviour on a write
     * failure.
     */
    public static String toJsonList(List<BTTwitterUser> users) {
        StringWriter sw = new StringWriter();
        try {
            BTTwitterUserJson.writeUserList(sw, users);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sw.toString();
    }

    /**
     * Used by loadUserById; JSON that cannot be read gives null.
     */
    public static BTTwitterUser parseUser(String jsonObjectString) {
        BTTwitterUser user = null;
        try {
            user = BTTwitterUserJson.readUser(net.vvakame.util.jsonpullparser.JsonPullParser.newParser(jsonObjectString));
        } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
            // 読み込めなければ null を返す
        }
        return user;
    }

    /**
     * Order matters: the data is cleared first, then the matching session is activated, then the
     * user is loaded and, if it was saved and can be read, stored as current. If no session key
     * matches, the active session stays unchanged.
     */
    public static void switchAccount(Context context, long userId) {
        AppUtils.clearCacheAndData(context);

        com.twitter.sdk.android.core.SessionManager sessionManager = com.twitter.sdk.android.Twitter.getSessionManager();
        Map<Long, com.twitter.sdk.android.core.Session> sessionMap = sessionManager.getSessionMap();
        for (Map.Entry<Long, com.twitter.sdk.android.core.Session> sessionEntry : sessionMap.entrySet()) {
            // The map key is a Long and userId is a long, so == unboxes the key and compares
            // values, not references.
            if (sessionEntry.getKey() == userId) {
                com.twitter.sdk.android.core.Session activeSession = sessionEntry.getValue();
                sessionManager.setActiveSession(activeSession);
                break;
            }
        }

        // Reads the per-id copy stored under user_data_id_<id>; if there is none,
        // current_user_data is not written.
        BTTwitterUser currentUser = BTTwitterUser.loadUserById(context, userId);
        if (currentUser != null) {
            AppPrefs.getPackageStorage(context).saveString("current_user_data", currentUser.toJsonString());
        }
    }

    /**
     * Reads back what switchAccount stored. It gives null when nothing is stored or the JSON
     * cannot be parsed.
     */
    public static BTTwitterUser loadCurrentUser(Context context) {
        String currentUserData = AppPrefs.getPackageStorage(context).getString("current_user_data");
        BTTwitterUser user = null;
        try {
            user = currentUserData == null ? null : BTTwitterUserJson.readUser(net.vvakame.util.jsonpullparser.JsonPullParser.newParser(currentUserData));
        } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * For userId 42 the key is user_data_id_42; a missing key gives null without parsing.
     */
    public static BTTwitterUser loadUserById(Context context, long userId) {
        String userIdString = String.valueOf(userId);
        String key = "user_data_id_" + userIdString;
        String jsonString = AppPrefs.getPackageStorage(context).getString(key);
        return jsonString == null ? null : parseUser(jsonString);
    }

    public static boolean isMutedListStale(Context context) {
        // Current time in whole Unix seconds, narrowed to int by parsing its decimal string with
        // Integer.valueOf.
        int now = Integer.valueOf(
                String.valueOf(
                        System.currentTimeMillis() / 1000));
        int saved = AppPrefs.getPackageStorage(context).getInt("muted_user_list_saved_time");
        // The list is stale once more than 120 seconds have passed. With saved 1000, now 1121
        // gives 121, so true; now 1120 gives false.
        return (now - saved) > 120;
    }

    /**
     * Same check as isMutedListStale, with its own key and a 100-second window.
     */
    public static boolean isNortListStale(Context context) {
        int now = Integer.valueOf(
                String.valueOf(
                        System.currentTimeMillis() / 1000));
        int saved = AppPrefs.getPackageStorage(context).getInt("nort_user_list_saved_time");
        return (now - saved) > 100;
    }

    /**
     * Gson writes the long array as a JSON array such as [12,34]. It is stored under
     * "<userId>_friends_ids", for example "42_friends_ids".
     */
    public static void saveFriendIds(Context context, long userId, long[] followingIds) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String jsonIdListString = gson.toJson(followingIds);

        String key = userId + "_friends_ids";
        AppPrefs.getPackageStorage(context).saveString(key, jsonIdListString);
    }

    /**
     * Returns null, not an empty list, when nothing was saved for this user; otherwise it returns
     * the ids in saved order.
     */
    public static ArrayList<Long> loadFriendIds(Context context, long userId) {
        String key = userId + "_friends_ids";
        String jsonIdListString = AppPrefs.getPackageStorage(context).getString(key);
        if (jsonIdListString == null) {
            return null;
        }

        com.google.gson.JsonParser parser = new com.google.gson.JsonParser();
        com.google.gson.JsonArray array = parser.parse(jsonIdListString).getAsJsonArray();
        ArrayList<Long> idList = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            idList.add(array.get(i).getAsLong());
        }

        return idList;
    }

    /**
     * Overwrites the stored list for this user with a JSON array of all the given users.
     */
    public static void saveFriendsFollowers(Context context, long userId, ArrayList<BTTwitterUser> followers) {
        String key = userId + "_friends_followers_data";
        String jsonUsersString = toJsonArray(followers);
        AppPrefs.getPackageStorage(context).saveString(key, jsonUsersString);
    }

    /**
     * An absent key gives an empty list. Stored JSON that cannot be parsed also gives an empty
     * list, through parseUsersOrEmpty.
     */
    public static ArrayList<BTTwitterUser> loadFriendsFollowers(Context context, long userId) {
        ArrayList<BTTwitterUser> followers = new ArrayList<>();
        String key = userId + "_friends_followers_data";
        String jsonUsersString = AppPrefs.getPackageStorage(context).getString(key);
        return jsonUsersString != null ? parseUsersOrEmpty(jsonUsersString) : followers;
    }

    /**
     * Matches case-insensitively against screen name and name, both of which must be non-null.
     * Prefix matches are inserted at the front, so among them later saved users come first. Other
     * substring matches are appended in saved order. Example with keyword "al" and saved order
     * xal, alan, alma: xal is appended, alan goes in front, then alma in front of that, giving
     * alma, alan, xal.
     */
    public static ArrayList<BTTwitterUser> searchFriendsFollowers(Context context, long userId, String keyword) {
        keyword = keyword.toLowerCase();

        ArrayList<BTTwitterUser> followers = new ArrayList<>();
        ArrayList<BTTwitterUser> savedFollowers = loadFriendsFollowers(context, userId);

        for (BTTwitterUser user : savedFollowers) {
            String screenName = user.screenName.toLowerCase();
            String name = user.name.toLowerCase();
            // 先頭の文字を優先する
            if (screenName.startsWith(keyword) || name.startsWith(keyword)) {
                followers.add(0, user);
            }
            // 中を探す
            Pattern pattern = Pattern.compile(Pattern.quote(keyword));
            Matcher screenNameMatcher = pattern.matcher(screenName);
            Matcher nameMatcher = pattern.matcher(name);
            if (screenNameMatcher.find() || nameMatcher.find()) {
                // A prefix match also matches here; the contains check keeps that same user from
                // being listed twice.
                if (!followers.contains(user)) {
                    followers.add(user);
                }
            }
        }

        return followers;
    }

    /**
     * Does nothing, and never notifies target, when the device is offline. Otherwise the active
     * account's stored followed-users list is first replaced by an empty one. The fetch then runs
     * on the io scheduler, and results are delivered on the main thread.
     */
    public static void fetchAndSaveFriends(final Context context, Observer<PagableResponseList<User>> target) {
        if (!Utils.isNetworkConnected(context)) {
            return;
        }

        ArrayList<BTTwitterUser> saving = new ArrayList<>();
        // Clearing first means the stored list stays empty if the fetch later fails.
        saveFriendsFollowers(context, TwitterHelper.getActiveSession().getId(), saving);

        Observable observable = Observable.create(
                new Observable.OnSubscribe() {
                    @Override
                    public void call(Object subscriberObject) {
                        rx.Subscriber subscriber = (rx.Subscriber) subscriberObject;
                        long userId = TwitterHelper.getActiveSession().getId();
                        Twitter twitter = TwitterHelper.createTwitter();

                        boolean hasNext = true;
                        long cursor = -1;
                        PagableResponseList<User> saved = null;

                        try {
                            while (hasNext) {
                                // The first request uses cursor -1 and keeps that page as the
                                // running list; every later page is appended to it.
                                if (cursor < 0) {
                                    saved = twitter.getFriendsList(userId, cursor, 200);
                                    cursor = saved.getNextCursor();
                                } else {
                                    PagableResponseList<User> friends;
                                    friends = twitter.getFriendsList(userId, cursor, 200);
                                    saved.addAll(friends);
                                    // A page shorter than 200 ends the loop, while full pages
                                    // continue with the next cursor.
                                    hasNext = friends.size() < 200 ? false : hasNext;
                                    cursor = friends.getNextCursor();
                                }
                            }

                            // Each twitter4j User is converted, and the whole list is saved. Only
                            // then is the combined page list emitted once and the stream
                            // completed.
                            ArrayList<BTTwitterUser> saving = new ArrayList<>();
                            for (int i = 0; i < saved.size(); i++) {
                                saving.add(BTTwitterUser.fromUser(saved.get(i)));
                            }
                            BTTwitterUser.saveFriendsFollowers(context, userId, saving);
                            subscriber.onNext(saved);
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            Log.e("beeter", "requestToSavedFriendsData:" + e.getMessage());
                            subscriber.onError(e);
                        }
                    }
                });

        observable = observable.subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
        // Without a target, a subscription is still made so that the fetch and save run; the
        // mapped values are discarded.
        if (target == null) {
            observable.map(new rx.functions.Func1() {
                @Override
                public Object call(Object o) { return null; }
            }).subscribe();
        } else {
            observable.subscribe(target);
        }
    }

    /**
     * Keeps a per-user follow counter and its start time in Unix seconds. An action more than 6
     * seconds after the start resets the counter and restarts the window at now. Example: a first
     * action at 100 with an old start gives count 1 and start 100. An action at 104 gives count 2.
     * One at 108 gives term 8, so the count becomes 1 and the start 108.
     */
    public static void recordFollowAction(Context context, long userId) {
        KVStorage prefs = AppPrefs.getPackageStorage(context);
        String isStartedTimeKey = userId + "_limit_follow_time";
        String countKey = userId + "_limit_follow_count";

        int now = Integer.valueOf(
                String.valueOf(
                        System.currentTimeMillis() / 1000));
        int isStartedTime = prefs.getInt(isStartedTimeKey);
        int count = prefs.getInt(countKey);

        int term = now - isStartedTime;

        // 6秒経っていたらカウンタをリセットする
        if (term > 6) {
            count = 0;
        }

        // 最初のアクションなら計測開始フラグを建てる
        if (count == 0) {
            prefs.saveInt(isStartedTimeKey, now);
        }

        // カウントする
        count++;
        prefs.saveInt(countKey, count);
    }

    // 計測開始から60秒以内に6回以上フォロー操作していれば制限中とみなす
    public static boolean isFollowLimited(Context context) {
        KVStorage prefs = AppPrefs.getPackageStorage(context);
        long userId = TwitterHelper.getActiveSession().getId();
        int isStartedTime = prefs.getInt(userId + "_limit_follow_time");
        int count = prefs.getInt(userId + "_limit_follow_count");

        int now = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000));
        int term = now - isStartedTime;

        // Since recordFollowAction resets after 6 seconds, a count of 6 needs six actions within 6
        // seconds of the start. The result then stays true until 60 seconds after that start. Only
        // the active session's counters are read.
        return term <= 60 && count >= 6;
    }

    /**
     * Query builder over all rows; callers add clauses and call execute.
     */
    public static From selectAll() {
        return new Select().from(BTTwitterUser.class);
    }

    /**
     * Builds a delete over the whole table, and nothing is removed until execute is called on the
     * result.
     */
    public static From deleteAll() {
        return new Delete().from(BTTwitterUser.class);
    }
}
