package me.b0ne.android.apps.beeter.models;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.a.a.a.a.d;
import net.a.a.a.b;
import twitter4j.UserList;

/**
 * Fields are written by toJson and read by BTTwitterUserListJson.readOne under the same snake_case
 * keys. readOne throws on any key it has no branch for, so a key added here must be added there
 * too.
 */
public final class BTTwitterUserList {

    public long id;
    public String name;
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
     * Fields are separated by single commas with none after the last, so a new field needs its own
     * leading comma. Returns null only when writing throws IOException.
     */
    public String toJson() {
        try {
            Writer w = new StringWriter();
            if (this == null) {
                w.write("{}");
                w.flush();
            } else {
                if (this == null) {
                    w.write("null");
                } else {
                    w.write("{");
                    d.a(w, "id");
                    d.a(w, this.id);
                    w.write(",");
                    d.a(w, "name");
                    d.b(w, this.name);
                    w.write(",");
                    d.a(w, "full_name");
                    d.b(w, this.fullName);
                    w.write(",");
                    d.a(w, "slug");
                    d.b(w, this.slug);
                    w.write(",");
                    d.a(w, "description");
                    d.b(w, this.description);
                    w.write(",");
                    d.a(w, "subscriber_count");
                    d.a(w, this.subscriberCount);
                    w.write(",");
                    d.a(w, "member_count");
                    d.a(w, this.memberCount);
                    w.write(",");
                    d.a(w, "uri");
                    d.b(w, this.uri);
                    w.write(",");
                    d.a(w, "is_public");
                    d.a(w, this.isPublic);
                    w.write(",");
                    d.a(w, "user");
                    BTTwitterUserJson.writeUser(w, this.user);
                    w.write(",");
                    d.a(w, "is_following");
                    d.a(w, this.isFollowing);
                    w.write(",");
                    d.a(w, "created_at");
                    d.a(w, this.createdAt);
                    w.write(",");
                    d.a(w, "is_member");
                    d.a(w, this.isMember);
                    w.write("}");
                    w.flush();
                }
            }
            return w.toString();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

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
        // isMember is not taken from the UserList, so every converted list starts as false.
        tbList.isMember = false;
        return tbList;
    }

    /**
     * Returns an empty list, not null, when json is null or when reading throws. The list is
     * filled only after readList finishes, so a failure never leaves partial results.
     */
    public static ArrayList<BTTwitterUserList> parseList(String json) {
        ArrayList<BTTwitterUserList> tbLists = new ArrayList<BTTwitterUserList>();
        if (json != null) {
            try {
                List<BTTwitterUserList> lists = BTTwitterUserListJson.readList(b.a(json));
                tbLists.addAll(lists);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (net.a.a.a.a_2 e) {
                e.printStackTrace();
            }
        }
        return tbLists;
    }

    /**
     * Returns null when reading throws or when the text is a JSON null. Unlike parseList, json is
     * not checked for null here.
     */
    public static BTTwitterUserList parse(String json) {
        BTTwitterUserList item = null;
        try {
            item = BTTwitterUserListJson.readOne(b.a(json));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (net.a.a.a.a_2 e) {
            e.printStackTrace();
        }
        return item;
    }
}
