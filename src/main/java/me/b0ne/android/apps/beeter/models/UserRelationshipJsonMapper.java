/*
 * Reads the whole object into a JsonHash tree first, then copies each value onto a new
 * UserRelationship. A key renamed on the writing side must be renamed in these lookups too.
 */
package me.b0ne.android.apps.beeter.models;

import java.io.IOException;

import net.vvakame.util.jsonpullparser.JsonPullParser;
import net.vvakame.util.jsonpullparser.util.JsonHash;

/**
 * Reads the "relation_ship" value that BTTwitterUserJson.writeUser writes, under the same keys.
 */
public final class UserRelationshipJsonMapper {

    /**
     * Reads the hash (or null, which gives null) that starts at the parser's next token.
     */
    public static UserRelationship parseRelationship(JsonPullParser r) throws IOException, net.vvakame.util.jsonpullparser.JsonFormatException {
        // Values are looked up by key, so the order in which the writer put the keys does not
        // matter here.
        JsonHash hash = JsonHash.fromParser(r);
        if (hash == null) {
            return null;
        }
        UserRelationship relationship = new UserRelationship();
        // The Long and Boolean lookups are unboxed into primitive fields. The ids come from
        // source_user_id and target_user_id, and each flag comes from its field name in
        // snake_case; for example, isSourceMutingTarget is read from is_source_muting_target.
        relationship.sourceUserId = hash.getLongOrNull("source_user_id");
        relationship.targetUserId = hash.getLongOrNull("target_user_id");
        relationship.sourceUserScreenName = hash.getStringOrNull("source_user_screen_name");
        relationship.targetUserScreenName = hash.getStringOrNull("target_user_screen_name");
        relationship.isSourceBlockingTarget = hash.getBooleanOrNull("is_source_blocking_target");
        relationship.isSourceMutingTarget = hash.getBooleanOrNull("is_source_muting_target");
        relationship.isSourceFollowingTarget = hash.getBooleanOrNull("is_source_following_target");
        relationship.isTargetFollowingSource = hash.getBooleanOrNull("is_target_following_source");
        relationship.isSourceFollowedByTarget = hash.getBooleanOrNull("is_source_followed_by_target");
        relationship.isTargetFollowedBySource = hash.getBooleanOrNull("is_target_followed_by_source");
        relationship.canSourceDm = hash.getBooleanOrNull("can_source_dm");
        relationship.isSourceNotificationsEnabled = hash.getBooleanOrNull("is_source_notifications_enabled");
        relationship.isSourceWantRetweets = hash.getBooleanOrNull("is_source_want_retweets");
        return relationship;
    }
}
