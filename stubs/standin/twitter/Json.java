/*
 * Stand-in for Twitter's REST API (helper of TwitterApiServer): writes its users, tweets, lists, direct messages,
 * relationships, saved searches and trends as the JSON objects of Twitter's v1.1 API, as seen by the requesting user
 * (following, favorited, retweeted, current_user_retweet), with entities found by twitter-text's Extractor.
 */
package standin.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.twitter.Extractor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import standin.twitter.TwitterApiServer.Dm;
import standin.twitter.TwitterApiServer.Media;
import standin.twitter.TwitterApiServer.SavedSearch;
import standin.twitter.TwitterApiServer.Tweet;
import standin.twitter.TwitterApiServer.User;
import standin.twitter.TwitterApiServer.UserList;

final class Json {
    private final TwitterApiServer server;
    private final User viewer;
    private final boolean extended;
    private final boolean includeMyRetweet;

    Json(TwitterApiServer server, Request r) {
        this.server = server;
        this.viewer = r.viewer;
        this.extended = "extended".equals(r.get("tweet_mode"));
        this.includeMyRetweet = r.isTrue("include_my_retweet");
    }

    JsonObject status(Tweet t) {
        return status(t, true);
    }

    private JsonObject status(Tweet t, boolean withQuoted) {
        JsonObject o = new JsonObject();
        o.addProperty("created_at", date(t.createdAt));
        o.addProperty("id", t.id);
        o.addProperty("id_str", String.valueOf(t.id));
        String shown = escape(t.text);
        String link = t.media.isEmpty() ? null : mediaUrl(t.media.get(0));
        // The media's own URL is what gets appended to the text here, unlike Twitter, which
        // appends a t.co link that all media entities of the tweet share.
        o.addProperty(extended ? "full_text" : "text", link == null ? shown : shown.isEmpty() ? link : shown + " " + link);
        // The whole text goes out and truncated is always false, even in compat mode; Twitter cuts
        // a compat-mode text that runs past 140 characters and sets truncated to true.
        o.addProperty("truncated", false);
        JsonArray range = new JsonArray();
        range.add(0);
        range.add(length(shown));
        o.add("display_text_range", range);
        JsonObject entities = entities(t.text);
        if (link != null) {
            int start = shown.isEmpty() ? 0 : length(shown) + 1;
            JsonArray media = new JsonArray();
            for (Media m : t.media) {
                media.add(media(m, start, start + length(link)));
            }
            JsonArray first = new JsonArray();
            first.add(media.get(0));
            entities.add("media", first);
            JsonObject extendedEntities = new JsonObject();
            extendedEntities.add("media", media);
            o.add("extended_entities", extendedEntities);
            o.addProperty("possibly_sensitive", false);
        }
        o.add("entities", entities);
        o.addProperty("source", t.source);
        o.add("in_reply_to_status_id", t.replyToStatusId == 0 ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(t.replyToStatusId));
        o.addProperty("in_reply_to_status_id_str", t.replyToStatusId == 0 ? null : String.valueOf(t.replyToStatusId));
        o.add("in_reply_to_user_id", t.replyToUserId == 0 ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(t.replyToUserId));
        o.addProperty("in_reply_to_user_id_str", t.replyToUserId == 0 ? null : String.valueOf(t.replyToUserId));
        o.addProperty("in_reply_to_screen_name", t.replyToScreenName);
        o.add("user", user(t.user, false));
        if (t.latitude != null) {
            o.add("geo", point(t.latitude, t.longitude));
            o.add("coordinates", point(t.longitude, t.latitude));
        } else {
            o.add("geo", JsonNull.INSTANCE);
            o.add("coordinates", JsonNull.INSTANCE);
        }
        // place is always null here; Twitter gives a place object for a tweet tagged with one.
        o.add("place", JsonNull.INSTANCE);
        o.add("contributors", JsonNull.INSTANCE);
        if (t.retweetOf != null) {
            o.add("retweeted_status", status(t.retweetOf, true));
        }
        Tweet quoted = server.tweets.get(t.quotedId);
        o.addProperty("is_quote_status", t.quotedId != 0);
        if (quoted != null && withQuoted) {
            o.addProperty("quoted_status_id", quoted.id);
            o.addProperty("quoted_status_id_str", String.valueOf(quoted.id));
            o.add("quoted_status", status(quoted, false));
        }
        Tweet original = TwitterApiServer.original(t);
        Tweet mine = viewer == null ? null : server.myRetweet(viewer, original);
        o.addProperty("retweet_count", original.retweets.size());
        o.addProperty("favorite_count", original.likedBy.size());
        o.addProperty("favorited", viewer != null && original.likedBy.contains(viewer.id));
        o.addProperty("retweeted", mine != null);
        if (mine != null && includeMyRetweet) {
            JsonObject current = new JsonObject();
            current.addProperty("id", mine.id);
            current.addProperty("id_str", String.valueOf(mine.id));
            o.add("current_user_retweet", current);
        }
        // Every tweet is marked und; Twitter puts the language it detected, such as en.
        o.addProperty("lang", "und");
        return o;
    }

    JsonObject user(User u, boolean withStatus) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("id_str", String.valueOf(u.id));
        o.addProperty("name", u.name);
        o.addProperty("screen_name", u.screenName);
        o.addProperty("location", u.location);
        o.addProperty("description", escape(u.description));
        o.addProperty("url", u.url);
        JsonObject entities = new JsonObject();
        JsonObject url = new JsonObject();
        JsonArray urls = new JsonArray();
        if (u.url != null) {
            urls.add(url(u.url, 0, length(u.url)));
        }
        url.add("urls", urls);
        entities.add("url", url);
        JsonObject description = new JsonObject();
        description.add("urls", entities(u.description).getAsJsonArray("urls"));
        entities.add("description", description);
        o.add("entities", entities);
        // Every user comes out unprotected here and, further down, unverified; Twitter sets these
        // flags to true for protected and verified accounts.
        o.addProperty("protected", false);
        o.addProperty("followers_count", u.followers.size());
        o.addProperty("friends_count", u.following.size());
        int listed = 0;
        for (UserList list : server.lists.values()) {
            listed += list.isPublic && list.members.contains(u.id) ? 1 : 0;
        }
        o.addProperty("listed_count", listed);
        o.addProperty("created_at", date(u.createdAt));
        o.addProperty("favourites_count", u.likes.size());
        o.add("utc_offset", JsonNull.INSTANCE);
        o.add("time_zone", JsonNull.INSTANCE);
        o.addProperty("geo_enabled", false);
        o.addProperty("verified", false);
        o.addProperty("statuses_count", u.statuses);
        o.add("lang", JsonNull.INSTANCE);
        o.addProperty("contributors_enabled", false);
        o.addProperty("is_translator", false);
        o.addProperty("profile_background_color", "C0DEED");
        o.add("profile_background_image_url", JsonNull.INSTANCE);
        o.add("profile_background_image_url_https", JsonNull.INSTANCE);
        o.addProperty("profile_background_tile", false);
        String image = server.base + "/profile_images/" + (u.avatar == null ? "d" + u.id + "_normal.png"
                : u.avatar.id + "_normal." + u.avatar.extension());
        o.addProperty("profile_image_url", image);
        o.addProperty("profile_image_url_https", image);
        if (u.banner != null) {
            o.addProperty("profile_banner_url", server.base + "/profile_banners/" + u.id + "/" + u.banner.id);
        }
        o.addProperty("profile_link_color", "1DA1F2");
        o.addProperty("profile_sidebar_border_color", "C0DEED");
        o.addProperty("profile_sidebar_fill_color", "DDEEF6");
        o.addProperty("profile_text_color", "333333");
        o.addProperty("profile_use_background_image", true);
        o.addProperty("default_profile", true);
        o.addProperty("default_profile_image", u.avatar == null);
        if (viewer != null) {
            o.addProperty("following", viewer.following.contains(u.id));
            o.addProperty("follow_request_sent", false);
            o.addProperty("notifications", viewer.notifications.contains(u.id));
            o.addProperty("muting", viewer.muting.contains(u.id));
            o.addProperty("blocking", viewer.blocking.contains(u.id));
        }
        if (withStatus) {
            for (Tweet t : server.tweets.descendingMap().values()) {
                if (t.user == u) {
                    JsonObject status = status(t);
                    status.remove("user");
                    o.add("status", status);
                    break;
                }
            }
        }
        return o;
    }

    JsonObject list(UserList l) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("id_str", String.valueOf(l.id));
        o.addProperty("name", l.name);
        o.addProperty("slug", l.slug);
        o.addProperty("full_name", "@" + l.owner.screenName + "/" + l.slug);
        o.addProperty("uri", "/" + l.owner.screenName + "/lists/" + l.slug);
        o.addProperty("description", l.description);
        o.addProperty("mode", l.isPublic ? "public" : "private");
        o.addProperty("member_count", l.members.size());
        o.addProperty("subscriber_count", l.subscribers.size());
        o.addProperty("following", viewer != null && l.subscribers.contains(viewer.id));
        o.addProperty("created_at", date(l.createdAt));
        o.add("user", user(l.owner, false));
        return o;
    }

    /** A direct message event of the events API (type message_create). */
    JsonObject dm(Dm d) {
        JsonObject data = new JsonObject();
        String shown = escape(d.text);
        JsonObject entities = entities(d.text);
        entities.remove("media");
        if (d.media != null) {
            String link = mediaUrl(d.media);
            int start = shown.isEmpty() ? 0 : length(shown) + 1;
            shown = shown.isEmpty() ? link : shown + " " + link;
            JsonObject attachment = new JsonObject();
            attachment.addProperty("type", "media");
            attachment.add("media", media(d.media, start, start + length(link)));
            data.add("attachment", attachment);
        }
        data.addProperty("text", shown);
        data.add("entities", entities);
        JsonObject target = new JsonObject();
        target.addProperty("recipient_id", String.valueOf(d.recipient.id));
        JsonObject create = new JsonObject();
        create.add("target", target);
        create.addProperty("sender_id", String.valueOf(d.sender.id));
        create.add("message_data", data);
        JsonObject o = new JsonObject();
        o.addProperty("type", "message_create");
        o.addProperty("id", String.valueOf(d.id));
        o.addProperty("created_timestamp", String.valueOf(d.createdAt));
        o.add("message_create", create);
        return o;
    }

    /** friendships/show: the relationship of source to target, from both sides. */
    JsonObject relationship(User s, User t) {
        JsonObject source = new JsonObject();
        source.addProperty("id", s.id);
        source.addProperty("id_str", String.valueOf(s.id));
        source.addProperty("screen_name", s.screenName);
        source.addProperty("following", s.following.contains(t.id));
        source.addProperty("followed_by", t.following.contains(s.id));
        source.addProperty("following_received", false);
        source.addProperty("following_requested", false);
        source.addProperty("notifications_enabled", s.notifications.contains(t.id));
        // can_dm turns on blocking alone here; on Twitter it is also false when target neither
        // follows source nor accepts messages from everyone.
        source.addProperty("can_dm", !t.blocking.contains(s.id));
        source.addProperty("blocking", s.blocking.contains(t.id));
        source.addProperty("blocked_by", t.blocking.contains(s.id));
        source.addProperty("muting", s.muting.contains(t.id));
        source.addProperty("want_retweets", !s.noRetweets.contains(t.id));
        source.addProperty("all_replies", false);
        source.addProperty("marked_spam", s.reportedSpam.contains(t.id));
        JsonObject target = new JsonObject();
        target.addProperty("id", t.id);
        target.addProperty("id_str", String.valueOf(t.id));
        target.addProperty("screen_name", t.screenName);
        target.addProperty("following", t.following.contains(s.id));
        target.addProperty("followed_by", s.following.contains(t.id));
        target.addProperty("following_received", false);
        target.addProperty("following_requested", false);
        JsonObject relationship = new JsonObject();
        relationship.add("source", source);
        relationship.add("target", target);
        JsonObject o = new JsonObject();
        o.add("relationship", relationship);
        return o;
    }

    JsonObject savedSearch(SavedSearch s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("id_str", String.valueOf(s.id));
        o.addProperty("query", s.query);
        o.addProperty("name", s.query);
        o.add("position", JsonNull.INSTANCE);
        o.addProperty("created_at", date(s.createdAt));
        return o;
    }

    /** A trend place (see TwitterApiServer.PLACES); the short form is the one inside a trends answer. */
    JsonObject location(Object[] place, boolean full) {
        JsonObject o = new JsonObject();
        o.addProperty("name", (String) place[1]);
        o.addProperty("woeid", (Long) place[0]);
        if (full) {
            JsonObject type = new JsonObject();
            type.addProperty("code", (Integer) place[2]);
            type.addProperty("name", (String) place[3]);
            o.add("placeType", type);
            o.addProperty("country", (String) place[4]);
            o.addProperty("countryCode", (String) place[5]);
            o.addProperty("parentid", (Long) place[6]);
            o.add("url", JsonNull.INSTANCE);
        }
        return o;
    }

    JsonObject trend(String name, int tweets) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("url", server.base + "/search?q=" + TwitterApiServer.encode(name));
        o.add("promoted_content", JsonNull.INSTANCE);
        o.addProperty("query", TwitterApiServer.encode(name));
        o.addProperty("tweet_volume", tweets);
        return o;
    }

    /** help/configuration: the limits this server keeps to (it does not shorten links, so links count as written). */
    JsonObject configuration() {
        JsonObject o = new JsonObject();
        o.addProperty("characters_reserved_per_media", 24);
        o.addProperty("dm_text_character_limit", 10000);
        o.addProperty("max_media_per_upload", 1);
        o.add("non_username_paths", new JsonArray());
        o.addProperty("photo_size_limit", 5242880);
        JsonObject sizes = new JsonObject();
        sizes.add("thumb", size(150, 150, "crop"));
        sizes.add("small", size(680, 680, "fit"));
        sizes.add("medium", size(1200, 1200, "fit"));
        sizes.add("large", size(2048, 2048, "fit"));
        o.add("photo_sizes", sizes);
        o.addProperty("short_url_length", 23);
        o.addProperty("short_url_length_https", 23);
        return o;
    }

    static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    /** hashtags, symbols, user_mentions (of users that exist) and urls of a raw text, indexed as in its escaped form. */
    private JsonObject entities(String raw) {
        JsonObject o = new JsonObject();
        JsonArray hashtags = new JsonArray();
        for (Extractor.Entity e : TwitterApiServer.EXTRACTOR.extractHashtagsWithIndices(raw)) {
            JsonObject hashtag = new JsonObject();
            hashtag.addProperty("text", e.getValue());
            hashtag.add("indices", indices(raw, e));
            hashtags.add(hashtag);
        }
        o.add("hashtags", hashtags);
        // symbols is always empty here; Twitter lists each cashtag of the text, a $ followed by
        // letters, with its indices.
        o.add("symbols", new JsonArray());
        JsonArray mentions = new JsonArray();
        for (Extractor.Entity e : TwitterApiServer.EXTRACTOR.extractMentionedScreennamesWithIndices(raw)) {
            User u = server.findUser(e.getValue());
            if (u != null) {
                JsonObject mention = new JsonObject();
                mention.addProperty("screen_name", u.screenName);
                mention.addProperty("name", u.name);
                mention.addProperty("id", u.id);
                mention.addProperty("id_str", String.valueOf(u.id));
                mention.add("indices", indices(raw, e));
                mentions.add(mention);
            }
        }
        o.add("user_mentions", mentions);
        JsonArray urls = new JsonArray();
        for (Extractor.Entity e : TwitterApiServer.EXTRACTOR.extractURLsWithIndices(raw)) {
            JsonArray at = indices(raw, e);
            urls.add(url(e.getValue(), at.get(0).getAsInt(), at.get(1).getAsInt()));
        }
        o.add("urls", urls);
        return o;
    }

    /** A link as written (this server shortens none), with a scheme in expanded_url and none in display_url. */
    private static JsonObject url(String url, int start, int end) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        o.addProperty("expanded_url", url.contains("://") ? url : "http://" + url);
        o.addProperty("display_url", url.replaceFirst("^[a-zA-Z]+://", ""));
        JsonArray indices = new JsonArray();
        indices.add(start);
        indices.add(end);
        o.add("indices", indices);
        return o;
    }

    private JsonObject media(Media m, int start, int end) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("id_str", String.valueOf(m.id));
        JsonArray indices = new JsonArray();
        indices.add(start);
        indices.add(end);
        o.add("indices", indices);
        String url = mediaUrl(m);
        o.addProperty("media_url", url);
        o.addProperty("media_url_https", url);
        // url and expanded_url repeat the file's address here; Twitter gives the t.co link in url
        // and a link to the tweet's photo or video page in expanded_url.
        o.addProperty("url", url);
        o.addProperty("display_url", url.replaceFirst("^[a-zA-Z]+://", ""));
        o.addProperty("expanded_url", url);
        o.addProperty("type", m.type());
        JsonObject sizes = new JsonObject();
        sizes.add("thumb", size(150, 150, "crop"));
        sizes.add("small", fit(m, 680));
        sizes.add("medium", fit(m, 1200));
        sizes.add("large", fit(m, 2048));
        o.add("sizes", sizes);
        if (m.type().equals("video")) {
            int gcd = gcd(m.width, m.height);
            JsonArray aspect = new JsonArray();
            aspect.add(m.width / gcd);
            aspect.add(m.height / gcd);
            JsonObject variant = new JsonObject();
            // One MP4 variant with a fixed bitrate is listed; Twitter lists several MP4 bitrates
            // and an HLS playlist for a video.
            variant.addProperty("bitrate", 832000);
            variant.addProperty("content_type", m.mimeType);
            variant.addProperty("url", server.base + "/media/" + m.id + "." + m.extension());
            JsonArray variants = new JsonArray();
            variants.add(variant);
            JsonObject video = new JsonObject();
            video.add("aspect_ratio", aspect);
            video.add("variants", variants);
            o.add("video_info", video);
        }
        return o;
    }

    /** The image of a media: the upload itself, or for a video its preview PNG. */
    private String mediaUrl(Media m) {
        return server.base + "/media/" + m.id + "." + (m.type().equals("video") ? "png" : m.extension());
    }

    private static JsonObject fit(Media m, int max) {
        double scale = Math.min(1.0, max / (double) Math.max(m.width, m.height));
        return size((int) Math.round(m.width * scale), (int) Math.round(m.height * scale), "fit");
    }

    private static JsonObject size(int w, int h, String resize) {
        JsonObject o = new JsonObject();
        o.addProperty("w", w);
        o.addProperty("h", h);
        o.addProperty("resize", resize);
        return o;
    }

    private static JsonObject point(double first, double second) {
        JsonArray coordinates = new JsonArray();
        coordinates.add(first);
        coordinates.add(second);
        JsonObject o = new JsonObject();
        o.addProperty("type", "Point");
        o.add("coordinates", coordinates);
        return o;
    }

    /** Start and end of an entity found in the raw text, counted in code points of the escaped text (as twitter4j reads them). */
    private static JsonArray indices(String raw, Extractor.Entity e) {
        JsonArray indices = new JsonArray();
        indices.add(length(escape(raw.substring(0, e.getStart()))));
        indices.add(length(escape(raw.substring(0, e.getEnd()))));
        return indices;
    }

    private static int length(String s) {
        return s.codePointCount(0, s.length());
    }

    private static int gcd(int a, int b) {
        return b == 0 ? Math.max(a, 1) : gcd(b, a % b);
    }

    /** Twitter escapes &, < and > in texts; twitter4j unescapes them. */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String date(long millis) {
        return format("EEE MMM dd HH:mm:ss Z yyyy", millis);
    }

    static String isoDate(long millis) {
        return format("yyyy-MM-dd'T'HH:mm:ss'Z'", millis);
    }

    private static String format(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
