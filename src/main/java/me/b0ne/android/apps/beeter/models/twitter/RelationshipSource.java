package me.b0ne.android.apps.beeter.models.twitter;

/**
 * Every flag is a boxed Boolean, so a flag left unset stays null and is distinct from an explicit
 * false.
 */
public class RelationshipSource {

    @com.google.a.a.c(a = "blocking")
    public Boolean blocking;
    @com.google.a.a.c(a = "following")
    public Boolean following;
    @com.google.a.a.c(a = "followed_by")
    public Boolean followedBy;
    @com.google.a.a.c(a = "blocked_by")
    public Boolean blockedBy;
    @com.google.a.a.c(a = "muting")
    public Boolean muting;
    @com.google.a.a.c(a = "can_dm")
    public Boolean canDm;
    @com.google.a.a.c(a = "want_retweets")
    public Boolean wantRetweets;
    @com.google.a.a.c(a = "notifications_enabled")
    public Boolean notificationsEnabled;

}
