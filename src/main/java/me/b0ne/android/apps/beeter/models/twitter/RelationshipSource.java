/*
 * Gson model for the "source" side of a relationship. Each snake_case JSON key maps onto a boxed
 * Boolean field, so a key missing from the JSON leaves its field null rather than false. Callers
 * must check each field for null before unboxing it.
 */
package me.b0ne.android.apps.beeter.models.twitter;

public class RelationshipSource {

    @com.google.gson.annotations.SerializedName("blocking")
    public Boolean blocking;
    @com.google.gson.annotations.SerializedName("following")
    public Boolean following;
    @com.google.gson.annotations.SerializedName("followed_by")
    public Boolean followedBy;
    @com.google.gson.annotations.SerializedName("blocked_by")
    public Boolean blockedBy;
    @com.google.gson.annotations.SerializedName("muting")
    public Boolean muting;
    @com.google.gson.annotations.SerializedName("can_dm")
    public Boolean canDm;
    @com.google.gson.annotations.SerializedName("want_retweets")
    public Boolean wantRetweets;
    @com.google.gson.annotations.SerializedName("notifications_enabled")
    public Boolean notificationsEnabled;

}
