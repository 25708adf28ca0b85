package me.b0ne.android.apps.beeter.models;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.a.a.a.a.c;
import net.a.a.a.b;

public final class BTTwitterUserListJson {

    /**
     * A top-level JSON null gives null, not an empty list, and any other non-array start throws.
     * Elements that are JSON null come back as null entries.
     */
    public static List<BTTwitterUserList> readList(b r) throws IOException, net.a.a.a.a_2 {
        List<BTTwitterUserList> retVal = new ArrayList<BTTwitterUserList>();
        b.a_2 token = r.b();
        if (token == b.a_2.VALUE_NULL) {
            retVal = null;
        } else if (token != b.a_2.START_ARRAY) {
            if (token == b.a_2.START_HASH) {
                throw new net.a.a.a.a_2("not started '['!, Do you want the json hash?");
            }
            throw new net.a.a.a.a_2("not started '['!");
        } else {
            // The loop test must leave each element's first token unread, because readOne reads it
            // itself and expects START_HASH or VALUE_NULL.
            while (r.a() != b.a_2.END_ARRAY) {
                retVal.add(BTTwitterUserListJson.readOne(r));
            }
            // Consumes the END_ARRAY that stopped the loop, leaving the reader after the array.
            token = r.b();
        }
        return retVal;
    }

    /**
     * Keys may come in any order. A missing key keeps the field's default, and a repeated key
     * keeps its last value. JSON null gives null.
     */
    public static BTTwitterUserList readOne(b r) throws IOException, IllegalStateException, net.a.a.a.a_2 {
        BTTwitterUserList retVal = null;
        String nextKey;
        boolean hit;
        BTTwitterUserList instance = new BTTwitterUserList();
        b.a_2 nextToken = r.b();
        if (nextToken != b.a_2.VALUE_NULL) {
            if (nextToken == b.a_2.START_HASH) {
                // an unknown key leaves the loop and is rejected below
                do {
                    nextToken = r.b();
                    if (nextToken == b.a_2.END_HASH) {
                        return instance;
                    } else if (nextToken != b.a_2.KEY) {
                        throw new net.a.a.a.a_2("expect KEY. we got unexpected value. " + nextToken);
                    } else {
                        nextKey = r.c();
                        if ("id".equals(nextKey)) {
                            nextToken = r.b();
                            instance.id = r.d();
                        } else if ("name".equals(nextKey)) {
                            nextToken = r.b();
                            instance.name = r.c();
                        } else if ("full_name".equals(nextKey)) {
                            nextToken = r.b();
                            instance.fullName = r.c();
                        } else if ("slug".equals(nextKey)) {
                            nextToken = r.b();
                            instance.slug = r.c();
                        } else if ("description".equals(nextKey)) {
                            nextToken = r.b();
                            instance.description = r.c();
                        } else if ("subscriber_count".equals(nextKey)) {
                            nextToken = r.b();
                            // The long is narrowed to int, so 2147483648 becomes -2147483648.
                            instance.subscriberCount = (int) r.d();
                        } else if ("member_count".equals(nextKey)) {
                            nextToken = r.b();
                            instance.memberCount = (int) r.d();
                        } else if ("uri".equals(nextKey)) {
                            nextToken = r.b();
                            instance.uri = r.c();
                        } else if ("is_public".equals(nextKey)) {
                            // No r.b() comes before Boolean keys, so the value token is still
                            // unread when c.a is called.
                            instance.isPublic = c.a(r);
                        } else if ("user".equals(nextKey)) {
                            instance.user = BTTwitterUserJson.readUser(r);
                        } else if ("is_following".equals(nextKey)) {
                            instance.isFollowing = c.a(r);
                        } else if ("created_at".equals(nextKey)) {
                            nextToken = r.b();
                            if (b.a_2.VALUE_NULL.equals(nextToken)) {
                                instance.createdAt = null;
                            } else {
                                // The number is taken as milliseconds since the epoch, as
                                // java.util.Date expects.
                                instance.createdAt = new Date(r.d());
                            }
                        } else if ("is_member".equals(nextKey)) {
                            instance.isMember = c.a(r);
                        } else {
                            hit = false;
                            continue;
                        }
                        hit = true;
                    }
                } while (hit);
                throw new net.a.a.a.a_2("unsupported key. key=" + nextKey);
            } else if (nextToken == b.a_2.START_ARRAY) {
                throw new net.a.a.a.a_2("not started '{'! Do you want the json array?");
            } else {
                throw new net.a.a.a.a_2("not started '{'!");
            }
        }
        return retVal;
    }
}
