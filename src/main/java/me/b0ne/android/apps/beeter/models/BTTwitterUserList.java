/*
 * Holds one list record and converts it three ways. fromTwitterUserList copies a twitter4j
 * UserList, and toJson writes the fields as a JSON object. parse and parseList read JSON back
 * through BTTwitterUserListJson. toJson writes the same keys that BTTwitterUserListJson.readOne
 * accepts, and the owner is written with BTTwitterUserJson.writeUser, so parse can read toJson's
 * output.
 */
package me.b0ne.android.apps.beeter.models;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.vvakame.util.jsonpullparser.util.JsonUtil;
import net.vvakame.util.jsonpullparser.JsonPullParser;
import twitter4j.UserList;

public final class BTTwitterUserList {

    public long id;
    public String name;
    /**
     * Package-private fields like this one are set by BTTwitterUserListJson.readOne, which is in
     * the same package.
     */
    String fullName;
    public String slug;
    public String description;
    int subscriberCount;
    public int memberCount;
    String uri;
    public Boolean isPublic;
    public BTTwitterUser user;
    public Boolean isFollowing;
    Date createdAt;
    public Boolean isMember;

    /**
     * Builds the JSON in a StringWriter and returns it; if any write throws IOException, the stack
     * trace is printed and null is returned.
     */
    public String toJson() {
        try {
            Writer w = new StringWriter();
            w.write("{");
            JsonUtil.putKey(w, "id");
            JsonUtil.put(w, this.id);
            w.write(",");
            JsonUtil.putKey(w, "name");
            JsonUtil.put(w, this.name);
            w.write(",");
            JsonUtil.putKey(w, "full_name");
            JsonUtil.put(w, this.fullName);
            w.write(",");
            JsonUtil.putKey(w, "slug");
            JsonUtil.put(w, this.slug);
            w.write(",");
            JsonUtil.putKey(w, "description");
            JsonUtil.put(w, this.description);
            w.write(",");
            JsonUtil.putKey(w, "subscriber_count");
            JsonUtil.put(w, this.subscriberCount);
            w.write(",");
            JsonUtil.putKey(w, "member_count");
            JsonUtil.put(w, this.memberCount);
            w.write(",");
            JsonUtil.putKey(w, "uri");
            JsonUtil.put(w, this.uri);
            w.write(",");
            JsonUtil.putKey(w, "is_public");
            JsonUtil.put(w, this.isPublic);
            w.write(",");
            JsonUtil.putKey(w, "user");
            // A null owner is written as the literal null, and readOne's call to readUser turns
            // that back into null.
            BTTwitterUserJson.writeUser(w, this.user);
            w.write(",");
            JsonUtil.putKey(w, "is_following");
            JsonUtil.put(w, this.isFollowing);
            w.write(",");
            JsonUtil.putKey(w, "created_at");
            JsonUtil.put(w, this.createdAt);
            w.write(",");
            JsonUtil.putKey(w, "is_member");
            JsonUtil.put(w, this.isMember);
            w.write("}");
            w.flush();
            return w.toString();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies each field from the twitter4j list and converts the owner with
     * BTTwitterUser.fromUser; isMember is always set to false here. getURI() must not return null,
     * since toString() is called on it directly.
     */
    public static BTTwitterUserList fromTwitterUserList(UserList list) {
        BTTwitterUserList tbList = new BTTwitterUserList();
        tbList.id = list.getId();
        tbList.name = list.getName();
        tbList.fullName = list.getFullName();
        tbList.slug = list.getSlug();
        tbList.description = list.getDescription();
        tbList.subscriberCount = list.getSubscriberCount();
        tbList.memberCount = list.getMemberCount();
        tbList.uri = list.getURI().toString();
        tbList.isPublic = list.isPublic();
        tbList.isFollowing = list.isFollowing();
        tbList.createdAt = list.getCreatedAt();
        tbList.user = BTTwitterUser.fromUser(list.getUser());
        tbList.isMember = false;
        return tbList;
    }

    /**
     * A null string gives an empty list. Because addAll runs only after readList returns, a failed
     * read also leaves the list empty. Parse errors are printed, not thrown.
     */
    public static ArrayList<BTTwitterUserList> parseList(String json) {
        ArrayList<BTTwitterUserList> tbLists = new ArrayList<BTTwitterUserList>();
        if (json != null) {
            try {
                List<BTTwitterUserList> lists = BTTwitterUserListJson.readList(JsonPullParser.newParser(json));
                tbLists.addAll(lists);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        }
        return tbLists;
    }

    /**
     * Returns null when reading fails or when the JSON is the literal null, which readOne maps to
     * null; errors are printed rather than rethrown.
     */
    public static BTTwitterUserList parse(String json) {
        BTTwitterUserList item = null;
        try {
            item = BTTwitterUserListJson.readOne(JsonPullParser.newParser(json));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (net.vvakame.util.jsonpullparser.JsonFormatException e) {
            e.printStackTrace();
        }
        return item;
    }
}
