package me.b0ne.android.apps.beeter.models;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.a.a.a.a.c;
import net.a.a.a.a.d;
import net.a.a.a.b;

/**
 * Reads and writes BTTwitterUser under one fixed key set. readUser throws on any key it has no
 * branch for, so every key writeUser emits needs a matching branch, or reading back written JSON
 * fails.
 */
public final class BTTwitterUserJson {

    /**
     * Same contract as BTTwitterUserListJson.readList. A top-level JSON null gives null, a hash or
     * scalar throws, and null elements come back as null entries.
     */
    public static List<BTTwitterUser> parseUsers(String json) throws IOException, net.a.a.a.a_2 {
        // json goes straight to b.a and is not checked for null here.
        b r = b.a(json);
        List<BTTwitterUser> retVal = new ArrayList<BTTwitterUser>();
        b.a_2 token = r.b();
        if (token == b.a_2.VALUE_NULL) {
            retVal = null;
        } else if (token != b.a_2.START_ARRAY) {
            if (token == b.a_2.START_HASH) {
                throw new net.a.a.a.a_2("not started '['!, Do you want the json hash?");
            }
            throw new net.a.a.a.a_2("not started '['!");
        } else {
            // The loop test must leave the element's first token for readUser, which reads it
            // itself.
            while (r.a() != b.a_2.END_ARRAY) {
                retVal.add(BTTwitterUserJson.readUser(r));
            }
            // Consumes the END_ARRAY that ended the loop.
            token = r.b();
        }
        return retVal;
    }

    /**
     * JSON null gives null. An object gives a user whose missing keys keep their defaults. Key
     * order is free, and a repeated key keeps its last value.
     */
    public static BTTwitterUser readUser(b r) throws IOException, IllegalStateException, net.a.a.a.a_2 {
        BTTwitterUser retVal = null;
        String nextKey;
        boolean hit;
        BTTwitterUser instance = new BTTwitterUser();
        b.a_2 nextToken = r.b();
        if (nextToken != b.a_2.VALUE_NULL) {
            if (nextToken == b.a_2.START_HASH) {
                // an unknown key leaves the loop and is rejected below
                do {
                    nextToken = r.b();
                    if (nextToken == b.a_2.END_HASH) {
                        // Returning on END_HASH is the only normal way out of the loop.
                        return instance;
                    } else if (nextToken != b.a_2.KEY) {
                        throw new net.a.a.a.a_2("expect KEY. we got unexpected value. " + nextToken);
                    } else {
                        nextKey = r.c();
                        if ("id".equals(nextKey)) {
                            nextToken = r.b();
                            instance.id = r.d();
                        } else if ("user_id".equals(nextKey)) {
                            nextToken = r.b();
                            // This is read into the field userId but written from getUserId(), so
                            // a round trip carries whatever that getter returns.
                            instance.userId = r.d();
                        } else if ("list_type".equals(nextKey)) {
                            nextToken = r.b();
                            // list_type is narrowed from long to int in the same way as the
                            // counts.
                            instance.type = (int) r.d();
                        } else if ("name".equals(nextKey)) {
                            nextToken = r.b();
                            instance.name = r.c();
                        } else if ("screen_name".equals(nextKey)) {
                            nextToken = r.b();
                            instance.screenName = r.c();
                        } else if ("location".equals(nextKey)) {
                            nextToken = r.b();
                            instance.location = r.c();
                        } else if ("description".equals(nextKey)) {
                            nextToken = r.b();
                            instance.description = r.c();
                        } else if ("is_contributors_enabled".equals(nextKey)) {
                            // Boolean keys have no r.b() before them, so the value token is still
                            // unread when c.a is called.
                            instance.isContributorsEnabled = c.a(r);
                        } else if ("is_verified".equals(nextKey)) {
                            instance.isVerified = c.a(r);
                        } else if ("profile_img_url".equals(nextKey)) {
                            nextToken = r.b();
                            instance.profileImageURL = r.c();
                        } else if ("bigger_profile_img_url".equals(nextKey)) {
                            nextToken = r.b();
                            instance.biggerProfileImageURL = r.c();
                        } else if ("mini_profile_img_url".equals(nextKey)) {
                            nextToken = r.b();
                            instance.miniProfileImageURL = r.c();
                        } else if ("original_profile_img_url".equals(nextKey)) {
                            nextToken = r.b();
                            instance.originalProfileImageURL = r.c();
                        } else if ("profile_img_url_https".equals(nextKey)) {
                            nextToken = r.b();
                            instance.profileImageURLHttps = r.c();
                        } else if ("bigger_profile_img_url_https".equals(nextKey)) {
                            nextToken = r.b();
                            instance.biggerProfileImageURLHttps = r.c();
                        } else if ("mini_profile_img_url_https".equals(nextKey)) {
                            nextToken = r.b();
                            instance.miniProfileImageURLHttps = r.c();
                        } else if ("original_profile_img_url_https".equals(nextKey)) {
                            nextToken = r.b();
                            instance.originalProfileImageURLHttps = r.c();
                        } else if ("is_default_profile_img".equals(nextKey)) {
                            instance.isDefaultProfileImage = c.a(r);
                        } else if ("url".equals(nextKey)) {
                            nextToken = r.b();
                            instance.url = r.c();
                        } else if ("is_protected".equals(nextKey)) {
                            instance.isProtected = c.a(r);
                        } else if ("is_follow_request_sent".equals(nextKey)) {
                            instance.isFollowRequestSent = c.a(r);
                        } else if ("friends_count".equals(nextKey)) {
                            nextToken = r.b();
                            // Counts are read as long and narrowed to int. Values above 2147483647
                            // wrap negative; for example, 2147483648 becomes -2147483648.
                            instance.friendsCount = (int) r.d();
                        } else if ("followers_count".equals(nextKey)) {
                            nextToken = r.b();
                            instance.followersCount = (int) r.d();
                        } else if ("profile_background_color".equals(nextKey)) {
                            nextToken = r.b();
                            instance.profileBackgroundColor = r.c();
                        } else if ("profile_text_color".equals(nextKey)) {
                            nextToken = r.b();
                            instance.profileTextColor = r.c();
                        } else if ("profile_link_color".equals(nextKey)) {
                            nextToken = r.b();
                            instance.profileLinkColor = r.c();
                        } else if ("is_profile_use_background_img".equals(nextKey)) {
                            instance.isProfileUseBackgroundImage = c.a(r);
                        } else if ("favourites_count".equals(nextKey)) {
                            nextToken = r.b();
                            instance.favouritesCount = (int) r.d();
                        } else if ("statuses_count".equals(nextKey)) {
                            nextToken = r.b();
                            instance.statusesCount = (int) r.d();
                        } else if ("listed_count".equals(nextKey)) {
                            nextToken = r.b();
                            instance.listedCount = (int) r.d();
                        } else if ("created_at".equals(nextKey)) {
                            nextToken = r.b();
                            if (b.a_2.VALUE_NULL.equals(nextToken)) {
                                instance.createdAt = null;
                            } else {
                                // The number is milliseconds since the epoch, as the Date(long)
                                // constructor takes. An explicit JSON null gives a null date.
                                instance.createdAt = new Date(r.d());
                            }
                        } else if ("profile_banner_url".equals(nextKey)) {
                            nextToken = r.b();
                            instance.profileBannerURL = r.c();
                        } else if ("profile_banner_retina_url".equals(nextKey)) {
                            nextToken = r.b();
                            instance.profileBannerRetinaURL = r.c();
                        } else if ("profile_banner_i_pad_url".equals(nextKey)) {
                            nextToken = r.b();
                            instance.profileBannerIPadURL = r.c();
                        } else if ("profile_banner_i_pad_retina_url".equals(nextKey)) {
                            nextToken = r.b();
                            instance.profileBannerIPadRetinaURL = r.c();
                        } else if ("profile_banner_mobile_url".equals(nextKey)) {
                            nextToken = r.b();
                            instance.profileBannerMobileURL = r.c();
                        } else if ("profile_banner_mobile_retina_url".equals(nextKey)) {
                            nextToken = r.b();
                            instance.profileBannerMobileRetinaURL = r.c();
                        } else if ("description_url_entities".equals(nextKey)) {
                            // Nested values are passed whole to their own readers, and no r.b() is
                            // taken here either.
                            instance.descriptionUrlEntities = net.a.a.a.a.a_2.a(r);
                        } else if ("url_entity".equals(nextKey)) {
                            instance.urlEntity = net.a.a.a.a.b.a(r);
                        } else if ("is_following_you".equals(nextKey)) {
                            instance.isFollowingYou = c.a(r);
                        } else if ("relation_ship".equals(nextKey)) {
                            // The relationship is read by UserRelationshipJsonMapper but written
                            // inline in writeUser, so key names in both places must agree.
                            instance.relationship = UserRelationshipJsonMapper.parseRelationship(r);
                        } else {
                            hit = false;
                            continue;
                        }
                        hit = true;
                    }
                } while (hit);
                throw new net.a.a.a.a_2("unsupported key. key=" + nextKey);
            } else if (nextToken == b.a_2.START_ARRAY) {
                throw new net.a.a.a.a_2("not started '{'! Do you want the json array?");
            } else {
                throw new net.a.a.a.a_2("not started '{'!");
            }
        }
        return retVal;
    }

    /**
     * A null list writes the literal null, and an empty list writes []. A comma follows every
     * element but the last, so three users give two commas.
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
                // Null elements are written as null by writeUser.
                BTTwitterUserJson.writeUser(w, u);
                if (i + 1 < end) {
                    w.write(",");
                }
            }
            w.write("]");
            w.flush();
        }
    }

    /**
     * A null user writes the literal null. Otherwise every key is always written, with commas
     * between keys and none before the closing brace.
     */
    public static void writeUser(Writer w, BTTwitterUser u) throws IOException {
        if (u == null) {
            w.write("null");
        } else {
            w.write("{");
            d.a(w, "id");
            d.a(w, u.id);
            w.write(",");
            d.a(w, "user_id");
            // Key order here only has to keep the comma layout, because readUser accepts keys in
            // any order.
            d.a(w, u.getUserId());
            w.write(",");
            d.a(w, "list_type");
            d.a(w, u.type);
            w.write(",");
            d.a(w, "name");
            d.b(w, u.name);
            w.write(",");
            d.a(w, "screen_name");
            d.b(w, u.screenName);
            w.write(",");
            d.a(w, "location");
            d.b(w, u.location);
            w.write(",");
            d.a(w, "description");
            // The formatted description is written, not the raw field, so reading this back stores
            // the getter's result in description.
            d.b(w, u.getFormattedDescription());
            w.write(",");
            d.a(w, "is_contributors_enabled");
            d.a(w, u.isContributorsEnabled);
            w.write(",");
            d.a(w, "is_verified");
            d.a(w, u.isVerified);
            w.write(",");
            d.a(w, "profile_img_url");
            d.b(w, u.profileImageURL);
            w.write(",");
            d.a(w, "bigger_profile_img_url");
            d.b(w, u.biggerProfileImageURL);
            w.write(",");
            d.a(w, "mini_profile_img_url");
            d.b(w, u.miniProfileImageURL);
            w.write(",");
            d.a(w, "original_profile_img_url");
            d.b(w, u.originalProfileImageURL);
            w.write(",");
            d.a(w, "profile_img_url_https");
            d.b(w, u.profileImageURLHttps);
            w.write(",");
            d.a(w, "bigger_profile_img_url_https");
            d.b(w, u.biggerProfileImageURLHttps);
            w.write(",");
            d.a(w, "mini_profile_img_url_https");
            d.b(w, u.miniProfileImageURLHttps);
            w.write(",");
            d.a(w, "original_profile_img_url_https");
            d.b(w, u.originalProfileImageURLHttps);
            w.write(",");
            d.a(w, "is_default_profile_img");
            d.a(w, u.isDefaultProfileImage);
            w.write(",");
            d.a(w, "url");
            d.b(w, u.url);
            w.write(",");
            d.a(w, "is_protected");
            d.a(w, u.isProtected);
            w.write(",");
            d.a(w, "is_follow_request_sent");
            d.a(w, u.isFollowRequestSent);
            w.write(",");
            d.a(w, "friends_count");
            d.a(w, u.friendsCount);
            w.write(",");
            d.a(w, "followers_count");
            d.a(w, u.followersCount);
            w.write(",");
            d.a(w, "profile_background_color");
            d.b(w, u.profileBackgroundColor);
            w.write(",");
            d.a(w, "profile_text_color");
            d.b(w, u.profileTextColor);
            w.write(",");
            d.a(w, "profile_link_color");
            d.b(w, u.profileLinkColor);
            w.write(",");
            d.a(w, "is_profile_use_background_img");
            d.a(w, u.isProfileUseBackgroundImage);
            w.write(",");
            d.a(w, "favourites_count");
            d.a(w, u.favouritesCount);
            w.write(",");
            d.a(w, "statuses_count");
            d.a(w, u.statusesCount);
            w.write(",");
            d.a(w, "listed_count");
            d.a(w, u.listedCount);
            w.write(",");
            d.a(w, "created_at");
            d.a(w, u.createdAt);
            w.write(",");
            d.a(w, "profile_banner_url");
            d.b(w, u.profileBannerURL);
            w.write(",");
            d.a(w, "profile_banner_retina_url");
            d.b(w, u.profileBannerRetinaURL);
            w.write(",");
            d.a(w, "profile_banner_i_pad_url");
            d.b(w, u.profileBannerIPadURL);
            w.write(",");
            d.a(w, "profile_banner_i_pad_retina_url");
            d.b(w, u.profileBannerIPadRetinaURL);
            w.write(",");
            d.a(w, "profile_banner_mobile_url");
            d.b(w, u.profileBannerMobileURL);
            w.write(",");
            d.a(w, "profile_banner_mobile_retina_url");
            d.b(w, u.profileBannerMobileRetinaURL);
            w.write(",");
            d.a(w, "description_url_entities");
            // The key has already been written, so a value must follow even when the entities are
            // null.
            if (u.getDescriptionUrlEntities() != null) {
                u.getDescriptionUrlEntities().a(w);
            } else {
                d.a(w, (Object) null);
            }
            w.write(",");
            d.a(w, "url_entity");
            if (u.urlEntity != null) {
                u.urlEntity.a(w);
            } else {
                d.a(w, (Object) null);
            }
            w.write(",");
            d.a(w, "is_following_you");
            d.a(w, u.isFollowingYou);
            w.write(",");
            d.a(w, "relation_ship");
            UserRelationship relationship = u.relationship;
            if (relationship == null) {
                // A null relationship writes the literal null after its key.
                w.write("null");
            } else {
                // These keys follow the same comma rule as the user object: one between fields and
                // none after the last.
                w.write("{");
                d.a(w, "source_user_id");
                d.a(w, relationship.sourceUserId);
                w.write(",");
                d.a(w, "target_user_id");
                d.a(w, relationship.targetUserId);
                w.write(",");
                d.a(w, "is_source_blocking_target");
                d.a(w, relationship.isSourceBlockingTarget);
                w.write(",");
                d.a(w, "is_source_muting_target");
                d.a(w, relationship.isSourceMutingTarget);
                w.write(",");
                d.a(w, "source_user_screen_name");
                d.b(w, relationship.sourceUserScreenName);
                w.write(",");
                d.a(w, "target_user_screen_name");
                d.b(w, relationship.targetUserScreenName);
                w.write(",");
                d.a(w, "is_source_following_target");
                d.a(w, relationship.isSourceFollowingTarget);
                w.write(",");
                d.a(w, "is_target_following_source");
                d.a(w, relationship.isTargetFollowingSource);
                w.write(",");
                d.a(w, "is_source_followed_by_target");
                d.a(w, relationship.isSourceFollowedByTarget);
                w.write(",");
                d.a(w, "is_target_followed_by_source");
                d.a(w, relationship.isTargetFollowedBySource);
                w.write(",");
                d.a(w, "can_source_dm");
                d.a(w, relationship.canSourceDm);
                w.write(",");
                d.a(w, "is_source_notifications_enabled");
                d.a(w, relationship.isSourceNotificationsEnabled);
                w.write(",");
                d.a(w, "is_source_want_retweets");
                d.a(w, relationship.isSourceWantRetweets);
                w.write("}");
                w.flush();
            }
            w.write("}");
            w.flush();
        }
    }

    /**
     * Unlike writeUsers, a null list writes [] instead of null, so parseUsers gives an empty list
     * rather than null.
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
