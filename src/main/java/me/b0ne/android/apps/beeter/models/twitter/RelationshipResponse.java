package me.b0ne.android.apps.beeter.models.twitter;

import android.support.annotation.NonNull;

import com.google.a.f;
import com.google.a.o;

public class RelationshipResponse {

    @com.google.a.a.c(a = "relationship")
    public o relationship;

    public final RelationshipSource getSource() {
        // If relationship is null, this line throws a NullPointerException.
        String src = relationship.b("source").toString();
        return new f().a(src, RelationshipSource.class);
    }

    /**
     * Wraps the raw body under a "relationship" key so it lines up with the field annotated
     * "relationship" above.
     */
    public static RelationshipResponse fromJson(@NonNull String json) {
        json = "{\"relationship\":" + json + "}";
        return new f().a(json, RelationshipResponse.class);
    }
}
