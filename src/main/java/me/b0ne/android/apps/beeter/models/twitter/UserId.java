/*
 * Gson model with one numeric "id" field; because the field is a primitive long, a missing key
 * leaves it 0.
 */
package me.b0ne.android.apps.beeter.models.twitter;

public class UserId {

    @com.google.gson.annotations.SerializedName("id")
    public long id;

}
