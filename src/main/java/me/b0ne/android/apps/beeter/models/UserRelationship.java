/*
 * Plain data holder with public fields and no methods. A new instance has ids of 0, null names and
 * every flag false until UserRelationshipJsonMapper or other code fills it; the flags are
 * independent booleans that nothing here keeps consistent.
 */
package me.b0ne.android.apps.beeter.models;

/**
 * The relationship between a source user and a target user, as twitter4j's Relationship holds it.
 * BTTwitterUser keeps one in its relationship field; it is written inside the user's JSON by
 * BTTwitterUserJson and read back by UserRelationshipJsonMapper.
 */
public class UserRelationship {
    public long sourceUserId;
    public long targetUserId;
    public String sourceUserScreenName;
    public String targetUserScreenName;
    public boolean isSourceBlockingTarget;
    public boolean isSourceMutingTarget;
    public boolean isSourceFollowingTarget;
    public boolean isTargetFollowingSource;
    public boolean isSourceFollowedByTarget;
    public boolean isTargetFollowedBySource;
    public boolean canSourceDm;
    public boolean isSourceNotificationsEnabled;
    public boolean isSourceWantRetweets;
}
