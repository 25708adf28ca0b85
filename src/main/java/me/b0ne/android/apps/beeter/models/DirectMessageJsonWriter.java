/*
 * Serializes one direct message as a single JSON object on the given writer, field by field in a
 * fixed order. Scalar fields are escaped through JsonUtil, while the six stored JSON strings are
 * copied in raw through writeJson. Nothing is returned, and the writer is flushed at the end so
 * buffered output reaches its target.
 */
package me.b0ne.android.apps.beeter.models;

import java.io.IOException;
import java.io.Writer;

import net.vvakame.util.jsonpullparser.util.JsonUtil;

/**
 * Writes a {@link DirectMessage2} as JSON, the form DirectMessage2.fromJson reads. The users and
 * entity arrays, kept as JSON text, are written as nested JSON.
 */
public final class DirectMessageJsonWriter {

    /**
     * A null message writes the literal null.
     */
    public static void write(Writer w, DirectMessage2 dm) throws IOException {
        if (dm == null) {
            w.write("null");
            return;
        }
        // A comma goes before every key/value pair after the first, and the object holds exactly
        // thirteen keys, so adding a field means adding both the comma and the pair.
        w.write("{");
        JsonUtil.putKey(w, "id");
        JsonUtil.put(w, dm.id);
        w.write(",");
        JsonUtil.putKey(w, "text");
        JsonUtil.put(w, dm.text);
        w.write(",");
        JsonUtil.putKey(w, "created_at");
        JsonUtil.put(w, dm.createdAt);
        w.write(",");
        JsonUtil.putKey(w, "sender_id");
        JsonUtil.put(w, dm.senderId);
        w.write(",");
        JsonUtil.putKey(w, "recipient_id");
        JsonUtil.put(w, dm.recipientId);
        w.write(",");
        JsonUtil.putKey(w, "sender_screen_name");
        JsonUtil.put(w, dm.senderScreenName);
        w.write(",");
        JsonUtil.putKey(w, "recipient_screen_name");
        JsonUtil.put(w, dm.recipientScreenName);
        w.write(",");
        JsonUtil.putKey(w, "sender");
        writeJson(w, dm.senderJson);
        w.write(",");
        JsonUtil.putKey(w, "recipient");
        writeJson(w, dm.recipientJson);
        w.write(",");
        JsonUtil.putKey(w, "url_entities");
        writeJson(w, dm.urlEntitiesJson);
        w.write(",");
        JsonUtil.putKey(w, "user_mention_entities");
        writeJson(w, dm.userMentionEntitiesJson);
        w.write(",");
        JsonUtil.putKey(w, "hashtag_entities");
        writeJson(w, dm.hashtagEntitiesJson);
        w.write(",");
        JsonUtil.putKey(w, "media_entities");
        writeJson(w, dm.mediaEntitiesJson);
        w.write("}");
        w.flush();
    }

    /**
     * Copies the text unescaped, so it must already be valid JSON; for example "[]" comes out as
     * an empty array, and null comes out as the literal null.
     */
    private static void writeJson(Writer w, String json) throws IOException {
        w.write(json == null ? "null" : json);
    }
}
