/*
 * Converts between lists of MediaEntity2 and JSON arrays of objects with snake_case keys. Writing
 * is done by hand with JsonUtil, and reading goes through JsonArray and JsonHash trees. toList is
 * shared with MediaEntity2.parseList, and the keys writeList writes are exactly the ones toList
 * looks up, so the two must change together.
 */
package me.b0ne.android.apps.beeter.models;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import net.vvakame.util.jsonpullparser.JsonPullParser;
import net.vvakame.util.jsonpullparser.util.JsonArray;
import net.vvakame.util.jsonpullparser.util.JsonHash;
import net.vvakame.util.jsonpullparser.util.JsonUtil;

/**
 * Reads and writes lists of {@link MediaEntity2} as JSON arrays. A null list is written as null
 * and read back as null.
 */
public final class MediaEntityJsonMapper {

    /**
     * Reads the array (or null) that starts at the parser's next token.
     */
    public static List<MediaEntity2> parseList(JsonPullParser parser) throws IOException, net.vvakame.util.jsonpullparser.JsonFormatException {
        // The whole array is read into a JsonArray tree first and then mapped by toList.
        return toList(JsonArray.fromParser(parser));
    }

    static List<MediaEntity2> toList(JsonArray array) {
        if (array == null) {
            return null;
        }
        // Elements are mapped in index order, so the result keeps the array's order; a key missing
        // from an element leaves that field null.
        List<MediaEntity2> list = new ArrayList<MediaEntity2>();
        for (int i = 0; i < array.size(); i++) {
            JsonHash hash = array.getJsonHashOrNull(i);
            MediaEntity2 entity = new MediaEntity2();
            entity.url = hash.getStringOrNull("url");
            entity.expandedUrl = hash.getStringOrNull("expanded_url");
            entity.displayUrl = hash.getStringOrNull("display_url");
            entity.mediaUrl = hash.getStringOrNull("media_url");
            entity.mediaUrlHttps = hash.getStringOrNull("media_url_https");
            entity.largeMediaUrl = hash.getStringOrNull("large_media_url");
            entity.mediumMediaUrl = hash.getStringOrNull("medium_media_url");
            entity.type = hash.getStringOrNull("type");
            // variants is kept as the parsed JsonArray itself rather than mapped into objects, and
            // it is null when the key is absent.
            entity.variants = hash.getJsonArrayOrNull("variants");
            list.add(entity);
        }
        return list;
    }

    public static void writeList(Writer w, List<MediaEntity2> list) throws IOException {
        if (list == null) {
            w.write("null");
            return;
        }
        w.write("[");
        for (int i = 0; i < list.size(); i++) {
            MediaEntity2 entity = list.get(i);
            // The separator goes before every element but the first; for example, two entities
            // give [{...},{...}] and an empty list gives [].
            if (i > 0) {
                w.write(",");
            }
            w.write("{");
            JsonUtil.putKey(w, "url");
            JsonUtil.put(w, entity.url);
            w.write(",");
            JsonUtil.putKey(w, "expanded_url");
            JsonUtil.put(w, entity.expandedUrl);
            w.write(",");
            JsonUtil.putKey(w, "display_url");
            JsonUtil.put(w, entity.displayUrl);
            w.write(",");
            JsonUtil.putKey(w, "media_url");
            JsonUtil.put(w, entity.mediaUrl);
            w.write(",");
            JsonUtil.putKey(w, "media_url_https");
            JsonUtil.put(w, entity.mediaUrlHttps);
            w.write(",");
            JsonUtil.putKey(w, "large_media_url");
            JsonUtil.put(w, entity.largeMediaUrl);
            w.write(",");
            JsonUtil.putKey(w, "medium_media_url");
            JsonUtil.put(w, entity.mediumMediaUrl);
            w.write(",");
            JsonUtil.putKey(w, "type");
            JsonUtil.put(w, entity.type);
            w.write(",");
            JsonUtil.putKey(w, "variants");
            // A JsonArray writes itself through toJson, and a null one is written as the JSON
            // literal null, so the key is always present.
            if (entity.variants != null) {
                entity.variants.toJson(w);
            } else {
                JsonUtil.put(w, (Object) null);
            }
            w.write("}");
        }
        w.write("]");
        // Flushed once, after the closing bracket, so a buffered writer passes the full array on.
        w.flush();
    }
}
