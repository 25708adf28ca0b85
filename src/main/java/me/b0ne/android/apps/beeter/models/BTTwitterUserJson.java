/*
 * Converts between JSON text and BTTwitterUser objects with a streaming pull parser. parseUsers
 * and readUser walk the token stream one event at a time, mapping each known key onto a user field
 * and throwing on anything unexpected. writeUsers, writeUser and writeUserList write the same keys
 * back out by hand. Reading and writing share one fixed key vocabulary, so a key written by
 * writeUser but not matched in readUser makes the reader refuse that output. Every method is
 * static and no state is kept between calls.
 */
package me.b0ne.android.apps.beeter.models;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.vvakame.util.jsonpullparser.util.JsonParseUtil;
import net.vvakame.util.jsonpullparser.util.JsonUtil;
import net.vvakame.util.jsonpullparser.JsonPullParser;

/**
 * Holds no fields; all conversion work is done in the static methods below.
 */
public final class BTTwitterUserJson {

    /**
     * The literal null as the whole input returns null, [] returns an empty list, and otherwise
     * there is one entry per array element; for example [{"id":1},{"id":2}] yields two users with
     * legacyId 1 and 2, and a null element becomes a null entry. Any other top-level value throws
     * JsonFormatException, with an extra hint when an object was given instead of an array.
     */
    public static List<BTTwitterUser> parseUsers(String json) throws IOException, net.vvakame.util.jsonpullparser.JsonFormatException {
        // json goes straight to JsonPullParser.newParser and is not checked for null here.
        JsonPullParser r = JsonPullParser.newParser(json);
        List<BTTwitterUser> retVal = new ArrayList<BTTwitterUser>();
        // getEventType consumes this first token, which decides the shape of the input, so each
        // later readUser call starts at its own element's first token.
        JsonPullParser.State token = r.getEventType();
        if (token == JsonPullParser.State.VALUE_NULL) {
            retVal = null;
        } else if (token != JsonPullParser.State.START_ARRAY) {
            if (token == JsonPullParser.State.START_HASH) {
                throw new net.vvakame.util.jsonpullparser.JsonFormatException("not started '['!, Do you want the json hash?");
            }
            throw new net.vvakame.util.jsonpullparser.JsonFormatException("not started '['!");
        } else {
            // lookAhead only peeks, so END_ARRAY is left for the read below and each readUser call
            // consumes exactly one element, closing brace included.
            while (r.lookAhead() != JsonPullParser.State.END_ARRAY) {
                retVal.add(BTTwitterUserJson.readUser(r));
            }
            // Consumes the END_ARRAY that lookAhead stopped at, leaving the parser just past the
            // array.
            token = r.getEventType();
        }
        return retVal;
    }

    /**
     * Reads one value from the parser's current position: a JSON null yields null, an object
     * yields a filled BTTwitterUser, and an array or scalar throws. Keys absent from the object
     * leave the fields of the new BTTwitterUser at their defaults. BTTwitterUserListJson.readOne
     * also calls this for its nested user, so it must consume exactly the tokens of one value.
     */
    public static BTTwitterUser readUser(JsonPullParser r) throws IOException, IllegalStateException, net.vvakame.util.jsonpullparser.JsonFormatException {
        // Stays null and is returned only on the VALUE_NULL path; the object path returns instance
        // from inside the loop.
        BTTwitterUser retVal = null;
        String nextKey;
        boolean hit;
        BTTwitterUser instance = new BTTwitterUser();
        JsonPullParser.State nextToken = r.getEventType();
        if (nextToken != JsonPullParser.State.VALUE_NULL) {
            if (nextToken == JsonPullParser.State.START_HASH) {
                // an unknown key leaves the loop and is rejected below
                do {
                    // Each pass starts here at either another KEY or the END_HASH that closes the
                    // object; any other token means the input is malformed.
                    nextToken = r.getEventType();
                    if (nextToken == JsonPullParser.State.END_HASH) {
                        // Returning here has already consumed END_HASH, so the caller's parser
                        // sits just after this object.
                        return instance;
                    } else if (nextToken != JsonPullParser.State.KEY) {
                        throw new net.vvakame.util.jsonpullparser.JsonFormatException("expect KEY. we got unexpected value. " + nextToken);
                    } else {
                        // The key picks a branch; in each scalar branch getEventType consumes the
                        // value token and a getValue call reads it, so one pass leaves the parser
                        // at the next KEY or END_HASH.
                        nextKey = r.getValueString();
                        if ("id".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.legacyId = r.getValueLong();
                        } else if ("user_id".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.userId = r.getValueLong();
                        } else if ("list_type".equals(nextKey)) {
                            nextToken = r.getEventType();
                            // The value is read as a long and cast to int, which keeps only its
                            // low 32 bits; every count field below is narrowed the same way.
                            instance.listType = (int) r.getValueLong();
                        } else if ("name".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.name = r.getValueString();
                        } else if ("screen_name".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.screenName = r.getValueString();
                        } else if ("location".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.location = r.getValueString();
                        } else if ("description".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.description = r.getValueString();
                        } else if ("is_contributors_enabled".equals(nextKey)) {
                            // Boolean keys have no r.getEventType() before them, so the value token is still
                            // unread when JsonParseUtil.parserBoolean is called.
                            instance.contributorsEnabled = JsonParseUtil.parserBoolean(r);
                        } else if ("is_verified".equals(nextKey)) {
                            instance.isVerified = JsonParseUtil.parserBoolean(r);
                        } else if ("profile_img_url".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.profileImageURL = r.getValueString();
                        } else if ("bigger_profile_img_url".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.biggerProfileImageURL = r.getValueString();
                        } else if ("mini_profile_img_url".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.miniProfileImageURL = r.getValueString();
                        } else if ("original_profile_img_url".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.originalProfileImageURL = r.getValueString();
                        } else if ("profile_img_url_https".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.profileImgUrlHttps = r.getValueString();
                        } else if ("bigger_profile_img_url_https".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.biggerProfileImgUrlHttps = r.getValueString();
                        } else if ("mini_profile_img_url_https".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.miniProfileImgUrlHttps = r.getValueString();
                        } else if ("original_profile_img_url_https".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.originalProfileImgUrlHttps = r.getValueString();
                        } else if ("is_default_profile_img".equals(nextKey)) {
                            instance.isDefaultProfileImage = JsonParseUtil.parserBoolean(r);
                        } else if ("url".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.url = r.getValueString();
                        } else if ("is_protected".equals(nextKey)) {
                            instance.isProtected = JsonParseUtil.parserBoolean(r);
                        } else if ("is_follow_request_sent".equals(nextKey)) {
                            instance.followRequestSent = JsonParseUtil.parserBoolean(r);
                        } else if ("friends_count".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.friendsCount = (int) r.getValueLong();
                        } else if ("followers_count".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.followersCount = (int) r.getValueLong();
                        } else if ("profile_background_color".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.profileBackgroundColor = r.getValueString();
                        } else if ("profile_text_color".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.profileTextColor = r.getValueString();
                        } else if ("profile_link_color".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.profileLinkColor = r.getValueString();
                        } else if ("is_profile_use_background_img".equals(nextKey)) {
                            instance.profileUseBackgroundImg = JsonParseUtil.parserBoolean(r);
                        } else if ("favourites_count".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.favouritesCount = (int) r.getValueLong();
                        } else if ("statuses_count".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.statusesCount = (int) r.getValueLong();
                        } else if ("listed_count".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.listedCount = (int) r.getValueLong();
                        } else if ("created_at".equals(nextKey)) {
                            // created_at is read as epoch milliseconds, so 0 becomes new Date(0);
                            // an explicit null sets createdAt to null instead of calling
                            // getValueLong.
                            nextToken = r.getEventType();
                            if (JsonPullParser.State.VALUE_NULL.equals(nextToken)) {
                                instance.createdAt = null;
                            } else {
                                instance.createdAt = new Date(r.getValueLong());
                            }
                        } else if ("profile_banner_url".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.profileBannerUrl = r.getValueString();
                        } else if ("profile_banner_retina_url".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.profileBannerRetinaUrl = r.getValueString();
                        } else if ("profile_banner_i_pad_url".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.profileBannerIPadUrl = r.getValueString();
                        } else if ("profile_banner_i_pad_retina_url".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.profileBannerIPadRetinaUrl = r.getValueString();
                        } else if ("profile_banner_mobile_url".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.profileBannerMobileUrl = r.getValueString();
                        } else if ("profile_banner_mobile_retina_url".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.profileBannerMobileRetinaUrl = r.getValueString();
                        } else if ("description_url_entities".equals(nextKey)) {
                            // Nested values are passed whole to their own readers, and no r.getEventType() is
                            // taken here either.
                            instance.descriptionUrlEntities = net.vvakame.util.jsonpullparser.util.JsonArray.fromParser(r);
                        } else if ("url_entity".equals(nextKey)) {
                            instance.urlEntity = net.vvakame.util.jsonpullparser.util.JsonHash.fromParser(r);
                        } else if ("is_following_you".equals(nextKey)) {
                            instance.followingYou = JsonParseUtil.parserBoolean(r);
                        } else if ("relation_ship".equals(nextKey)) {
                            // Reading the relationship is handed to
                            // UserRelationshipJsonMapper.parseRelationship; for this loop to stay
                            // aligned, that call has to consume the whole value, a null included.
                            instance.relationship = UserRelationshipJsonMapper.parseRelationship(r);
                        } else {
                            // In a do-while, continue jumps straight to the while test and skips
                            // hit = true, so the loop ends with nextKey still holding the unknown
                            // key.
                            hit = false;
                            continue;
                        }
                        // Set after every known key so the loop goes on to the next KEY.
                        hit = true;
                    }
                } while (hit);
                // Reached only after an unknown key; for {"foo":1} the message ends with key=foo.
                throw new net.vvakame.util.jsonpullparser.JsonFormatException("unsupported key. key=" + nextKey);
            } else if (nextToken == JsonPullParser.State.START_ARRAY) {
                // An array where an object was expected throws with a hint that an array reader
                // was wanted.
                throw new net.vvakame.util.jsonpullparser.JsonFormatException("not started '{'! Do you want the json array?");
            } else {
                throw new net.vvakame.util.jsonpullparser.JsonFormatException("not started '{'!");
            }
        }
        return retVal;
    }

    /**
     * Writes the list as a JSON array, calling writeUser for each element, so two users give
     * [{...},{...}] and an empty list gives []. A null list is written as the literal null. The
     * writer is flushed on both paths but not closed, so closing it is left to the caller.
     */
    public static void writeUsers(Writer w, List<? extends BTTwitterUser> users) throws IOException {
        if (users == null) {
            w.write("null");
            w.flush();
        } else {
            w.write("[");
            int end = users.size();
            for (int i = 0; i < end; i++) {
                BTTwitterUser u = users.get(i);
                BTTwitterUserJson.writeUser(w, u);
                // i + 1 < end is false only for the last element, so no trailing comma is written;
                // for three users, commas follow indices 0 and 1.
                if (i + 1 < end) {
                    w.write(",");
                }
            }
            w.write("]");
            w.flush();
        }
    }

    /**
     * Writes one user as a JSON object whose keys readUser accepts, or the literal null for a null
     * user. Entity values are written through their own toJson, and the relationship is written
     * inline field by field. The outer flush happens only when u is non-null.
     */
    public static void writeUser(Writer w, BTTwitterUser u) throws IOException {
        if (u == null) {
            w.write("null");
        } else {
            w.write("{");
            JsonUtil.putKey(w, "id");
            JsonUtil.put(w, u.legacyId);
            w.write(",");
            JsonUtil.putKey(w, "user_id");
            // The value comes from getUserId() rather than straight from the userId field that
            // readUser fills.
            JsonUtil.put(w, u.getUserId());
            w.write(",");
            JsonUtil.putKey(w, "list_type");
            JsonUtil.put(w, u.listType);
            w.write(",");
            JsonUtil.putKey(w, "name");
            JsonUtil.put(w, u.name);
            w.write(",");
            JsonUtil.putKey(w, "screen_name");
            JsonUtil.put(w, u.screenName);
            w.write(",");
            JsonUtil.putKey(w, "location");
            JsonUtil.put(w, u.location);
            w.write(",");
            JsonUtil.putKey(w, "description");
            // The value written under description comes from getFormattedDescription(), not from
            // the description field, so reading this back with readUser stores that formatted text
            // in description.
            JsonUtil.put(w, u.getFormattedDescription());
            w.write(",");
            JsonUtil.putKey(w, "is_contributors_enabled");
            JsonUtil.put(w, u.contributorsEnabled);
            w.write(",");
            JsonUtil.putKey(w, "is_verified");
            JsonUtil.put(w, u.isVerified);
            w.write(",");
            JsonUtil.putKey(w, "profile_img_url");
            JsonUtil.put(w, u.profileImageURL);
            w.write(",");
            JsonUtil.putKey(w, "bigger_profile_img_url");
            JsonUtil.put(w, u.biggerProfileImageURL);
            w.write(",");
            JsonUtil.putKey(w, "mini_profile_img_url");
            JsonUtil.put(w, u.miniProfileImageURL);
            w.write(",");
            JsonUtil.putKey(w, "original_profile_img_url");
            JsonUtil.put(w, u.originalProfileImageURL);
            w.write(",");
            JsonUtil.putKey(w, "profile_img_url_https");
            JsonUtil.put(w, u.profileImgUrlHttps);
            w.write(",");
            JsonUtil.putKey(w, "bigger_profile_img_url_https");
            JsonUtil.put(w, u.biggerProfileImgUrlHttps);
            w.write(",");
            JsonUtil.putKey(w, "mini_profile_img_url_https");
            JsonUtil.put(w, u.miniProfileImgUrlHttps);
            w.write(",");
            JsonUtil.putKey(w, "original_profile_img_url_https");
            JsonUtil.put(w, u.originalProfileImgUrlHttps);
            w.write(",");
            JsonUtil.putKey(w, "is_default_profile_img");
            JsonUtil.put(w, u.isDefaultProfileImage);
            w.write(",");
            JsonUtil.putKey(w, "url");
            JsonUtil.put(w, u.url);
            w.write(",");
            JsonUtil.putKey(w, "is_protected");
            JsonUtil.put(w, u.isProtected);
            w.write(",");
            JsonUtil.putKey(w, "is_follow_request_sent");
            JsonUtil.put(w, u.followRequestSent);
            w.write(",");
            JsonUtil.putKey(w, "friends_count");
            JsonUtil.put(w, u.friendsCount);
            w.write(",");
            JsonUtil.putKey(w, "followers_count");
            JsonUtil.put(w, u.followersCount);
            w.write(",");
            JsonUtil.putKey(w, "profile_background_color");
            JsonUtil.put(w, u.profileBackgroundColor);
            w.write(",");
            JsonUtil.putKey(w, "profile_text_color");
            JsonUtil.put(w, u.profileTextColor);
            w.write(",");
            JsonUtil.putKey(w, "profile_link_color");
            JsonUtil.put(w, u.profileLinkColor);
            w.write(",");
            JsonUtil.putKey(w, "is_profile_use_background_img");
            JsonUtil.put(w, u.profileUseBackgroundImg);
            w.write(",");
            JsonUtil.putKey(w, "favourites_count");
            JsonUtil.put(w, u.favouritesCount);
            w.write(",");
            JsonUtil.putKey(w, "statuses_count");
            JsonUtil.put(w, u.statusesCount);
            w.write(",");
            JsonUtil.putKey(w, "listed_count");
            JsonUtil.put(w, u.listedCount);
            w.write(",");
            JsonUtil.putKey(w, "created_at");
            JsonUtil.put(w, u.createdAt);
            w.write(",");
            JsonUtil.putKey(w, "profile_banner_url");
            JsonUtil.put(w, u.profileBannerUrl);
            w.write(",");
            JsonUtil.putKey(w, "profile_banner_retina_url");
            JsonUtil.put(w, u.profileBannerRetinaUrl);
            w.write(",");
            JsonUtil.putKey(w, "profile_banner_i_pad_url");
            JsonUtil.put(w, u.profileBannerIPadUrl);
            w.write(",");
            JsonUtil.putKey(w, "profile_banner_i_pad_retina_url");
            JsonUtil.put(w, u.profileBannerIPadRetinaUrl);
            w.write(",");
            JsonUtil.putKey(w, "profile_banner_mobile_url");
            JsonUtil.put(w, u.profileBannerMobileUrl);
            w.write(",");
            JsonUtil.putKey(w, "profile_banner_mobile_retina_url");
            JsonUtil.put(w, u.profileBannerMobileRetinaUrl);
            w.write(",");
            JsonUtil.putKey(w, "description_url_entities");
            // When there is no entity array, the literal null is written, so the key is always
            // followed by a value and the object stays well formed.
            if (u.getDescriptionUrlEntities() != null) {
                u.getDescriptionUrlEntities().toJson(w);
            } else {
                JsonUtil.put(w, (Object) null);
            }
            w.write(",");
            JsonUtil.putKey(w, "url_entity");
            if (u.urlEntity != null) {
                u.urlEntity.toJson(w);
            } else {
                JsonUtil.put(w, (Object) null);
            }
            w.write(",");
            JsonUtil.putKey(w, "is_following_you");
            JsonUtil.put(w, u.followingYou);
            w.write(",");
            // The relationship object is written inline with its own keys, so any change to them
            // has to match what UserRelationshipJsonMapper.parseRelationship accepts when this
            // JSON is read back.
            JsonUtil.putKey(w, "relation_ship");
            UserRelationship relationship = u.relationship;
            if (relationship == null) {
                w.write("null");
            } else {
                w.write("{");
                JsonUtil.putKey(w, "source_user_id");
                JsonUtil.put(w, relationship.sourceUserId);
                w.write(",");
                JsonUtil.putKey(w, "target_user_id");
                JsonUtil.put(w, relationship.targetUserId);
                w.write(",");
                JsonUtil.putKey(w, "is_source_blocking_target");
                JsonUtil.put(w, relationship.isSourceBlockingTarget);
                w.write(",");
                JsonUtil.putKey(w, "is_source_muting_target");
                JsonUtil.put(w, relationship.isSourceMutingTarget);
                w.write(",");
                JsonUtil.putKey(w, "source_user_screen_name");
                JsonUtil.put(w, relationship.sourceUserScreenName);
                w.write(",");
                JsonUtil.putKey(w, "target_user_screen_name");
                JsonUtil.put(w, relationship.targetUserScreenName);
                w.write(",");
                JsonUtil.putKey(w, "is_source_following_target");
                JsonUtil.put(w, relationship.isSourceFollowingTarget);
                w.write(",");
                JsonUtil.putKey(w, "is_target_following_source");
                JsonUtil.put(w, relationship.isTargetFollowingSource);
                w.write(",");
                JsonUtil.putKey(w, "is_source_followed_by_target");
                JsonUtil.put(w, relationship.isSourceFollowedByTarget);
                w.write(",");
                JsonUtil.putKey(w, "is_target_followed_by_source");
                JsonUtil.put(w, relationship.isTargetFollowedBySource);
                w.write(",");
                JsonUtil.putKey(w, "can_source_dm");
                JsonUtil.put(w, relationship.canSourceDm);
                w.write(",");
                JsonUtil.putKey(w, "is_source_notifications_enabled");
                JsonUtil.put(w, relationship.isSourceNotificationsEnabled);
                w.write(",");
                JsonUtil.putKey(w, "is_source_want_retweets");
                JsonUtil.put(w, relationship.isSourceWantRetweets);
                // Closes the nested relationship object before the outer brace below.
                w.write("}");
                w.flush();
            }
            w.write("}");
            w.flush();
        }
    }

    /**
     * Same output as writeUsers except that a null list becomes an empty array rather than the
     * literal null, so parseUsers reading it back gets an empty list instead of null.
     */
    public static void writeUserList(Writer w, List<? extends BTTwitterUser> users) throws IOException {
        if (users == null) {
            w.write("[]");
            w.flush();
        } else {
            writeUsers(w, users);
        }
    }
}
