/*
 * Models a relationship JSON payload for Gson. fromJson wraps the raw text under a "relationship"
 * key so Gson can bind it to the field, and getSource parses the nested "source" object into a
 * RelationshipSource.
 */
package me.b0ne.android.apps.beeter.models.twitter;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class RelationshipResponse {

    @com.google.gson.annotations.SerializedName("relationship")
    public JsonObject relationship;

    public final RelationshipSource getSource() {
        // Throws if relationship is null or has no "source" object, because toString is then
        // called on null.
        String src = relationship.getAsJsonObject("source").toString();
        return new Gson().fromJson(src, RelationshipSource.class);
    }

    public static RelationshipResponse fromJson(@NonNull String json) {
        json = "{\"relationship\":" + json + "}";
        return new Gson().fromJson(json, RelationshipResponse.class);
    }
}
