/*
 * Reads BTTwitterUserList objects from a JsonPullParser token stream. readList expects an array
 * and calls readOne for each element. readOne walks one object key by key, filling the list fields
 * and passing the nested owner to BTTwitterUserJson.readUser. The accepted keys match those
 * BTTwitterUserList.toJson writes, and any other key makes readOne throw.
 */
package me.b0ne.android.apps.beeter.models;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.vvakame.util.jsonpullparser.util.JsonParseUtil;
import net.vvakame.util.jsonpullparser.JsonPullParser;

public final class BTTwitterUserListJson {

    /**
     * Returns null for a top-level null, an empty list for [], and otherwise one entry per
     * element, with a null element giving a null entry. An object or scalar at the top throws
     * JsonFormatException. The parser must not have been read yet, since the first getEventType
     * call decides the shape.
     */
    public static List<BTTwitterUserList> readList(JsonPullParser r) throws IOException, net.vvakame.util.jsonpullparser.JsonFormatException {
        List<BTTwitterUserList> retVal = new ArrayList<BTTwitterUserList>();
        JsonPullParser.State token = r.getEventType();
        if (token == JsonPullParser.State.VALUE_NULL) {
            retVal = null;
        } else if (token != JsonPullParser.State.START_ARRAY) {
            if (token == JsonPullParser.State.START_HASH) {
                throw new net.vvakame.util.jsonpullparser.JsonFormatException("not started '['!, Do you want the json hash?");
            }
            throw new net.vvakame.util.jsonpullparser.JsonFormatException("not started '['!");
        } else {
            // lookAhead only peeks, so each readOne call starts at an element's first token and
            // the END_ARRAY is left for the read below.
            while (r.lookAhead() != JsonPullParser.State.END_ARRAY) {
                retVal.add(BTTwitterUserListJson.readOne(r));
            }
            // Consumes the closing END_ARRAY so the parser ends just past the array.
            token = r.getEventType();
        }
        return retVal;
    }

    /**
     * Reads one list object: a JSON null returns null, an object returns a filled instance whose
     * absent keys keep their defaults, and anything else throws. For {"id":5,"member_count":3} the
     * result has id 5 and memberCount 3.
     */
    public static BTTwitterUserList readOne(JsonPullParser r) throws IOException, IllegalStateException, net.vvakame.util.jsonpullparser.JsonFormatException {
        BTTwitterUserList retVal = null;
        String nextKey;
        boolean hit;
        BTTwitterUserList instance = new BTTwitterUserList();
        JsonPullParser.State nextToken = r.getEventType();
        if (nextToken != JsonPullParser.State.VALUE_NULL) {
            if (nextToken == JsonPullParser.State.START_HASH) {
                // an unknown key leaves the loop and is rejected below
                do {
                    // Each pass consumes one key and its value, so this read is always another KEY
                    // or the END_HASH that ends the object.
                    nextToken = r.getEventType();
                    if (nextToken == JsonPullParser.State.END_HASH) {
                        return instance;
                    } else if (nextToken != JsonPullParser.State.KEY) {
                        throw new net.vvakame.util.jsonpullparser.JsonFormatException("expect KEY. we got unexpected value. " + nextToken);
                    } else {
                        nextKey = r.getValueString();
                        if ("id".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.id = r.getValueLong();
                        } else if ("name".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.name = r.getValueString();
                        } else if ("full_name".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.fullName = r.getValueString();
                        } else if ("slug".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.slug = r.getValueString();
                        } else if ("description".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.description = r.getValueString();
                        } else if ("subscriber_count".equals(nextKey)) {
                            nextToken = r.getEventType();
                            // The long is cast to int, keeping only its low 32 bits; member_count
                            // below is narrowed the same way.
                            instance.subscriberCount = (int) r.getValueLong();
                        } else if ("member_count".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.memberCount = (int) r.getValueLong();
                        } else if ("uri".equals(nextKey)) {
                            nextToken = r.getEventType();
                            instance.uri = r.getValueString();
                        } else if ("is_public".equals(nextKey)) {
                            // No r.getEventType() comes before Boolean keys, so the value token is still
                            // unread when JsonParseUtil.parserBoolean is called.
                            instance.isPublic = JsonParseUtil.parserBoolean(r);
                        } else if ("user".equals(nextKey)) {
                            // No getEventType is taken before this call because readUser reads the
                            // value's first token itself; consuming it here would make readUser
                            // see a different token and throw.
                            instance.user = BTTwitterUserJson.readUser(r);
                        } else if ("is_following".equals(nextKey)) {
                            instance.isFollowing = JsonParseUtil.parserBoolean(r);
                        } else if ("created_at".equals(nextKey)) {
                            // created_at is read as epoch milliseconds; an explicit null sets
                            // createdAt to null instead of calling getValueLong.
                            nextToken = r.getEventType();
                            if (JsonPullParser.State.VALUE_NULL.equals(nextToken)) {
                                instance.createdAt = null;
                            } else {
                                instance.createdAt = new Date(r.getValueLong());
                            }
                        } else if ("is_member".equals(nextKey)) {
                            instance.isMember = JsonParseUtil.parserBoolean(r);
                        } else {
                            // For an unknown key such as "owner", continue jumps to the while test
                            // with hit false, which ends the loop so the throw below names the
                            // key.
                            hit = false;
                            continue;
                        }
                        hit = true;
                    }
                } while (hit);
                throw new net.vvakame.util.jsonpullparser.JsonFormatException("unsupported key. key=" + nextKey);
            } else if (nextToken == JsonPullParser.State.START_ARRAY) {
                // An array where an object was expected throws with a hint that an array reader
                // was wanted.
                throw new net.vvakame.util.jsonpullparser.JsonFormatException("not started '{'! Do you want the json array?");
            } else {
                throw new net.vvakame.util.jsonpullparser.JsonFormatException("not started '{'!");
            }
        }
        return retVal;
    }
}
