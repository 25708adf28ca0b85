/*
 * Stand-in for Twitter's REST API: a small HTTP server on this machine's loopback address (JDK HttpServer) that
 * answers the v1.1 endpoints the app calls through twitter4j 4.0.7 and Twitter Kit (timelines, tweets, likes,
 * retweets, search, users, follows, mutes, blocks, lists, saved searches, trends, direct message events, media
 * upload) and the OAuth 1.0a request_token / authorize / access_token steps, in Twitter's JSON. Everything it answers
 * is computed from what it holds in memory: users and their tokens, and what they posted to it. Images it hands out
 * are served by it too (uploads, and a generated solid-colour PNG for each default profile image).
 * In a test: new TwitterApiServer().start(0).pointTwitter4jHere(), createUser(..), issueToken(..).
 * By hand: java -cp <class path> standin.twitter.TwitterApiServer <port> <screen_name>[:<name>] ...
 */
package standin.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterApiServer {

    /** An account of the stand-in. */
    public static final class User {
        public final long id;
        public final String screenName;
        String name;
        String description = "";
        String url;
        String location = "";
        final long createdAt = System.currentTimeMillis();
        Media avatar;
        Media banner;
        int statuses;
        final Set<Long> following = new LinkedHashSet<>();
        final Set<Long> followers = new LinkedHashSet<>();
        final Set<Long> muting = new LinkedHashSet<>();
        final Set<Long> blocking = new LinkedHashSet<>();
        final Set<Long> noRetweets = new LinkedHashSet<>();
        final Set<Long> notifications = new LinkedHashSet<>();
        final Set<Long> reportedSpam = new LinkedHashSet<>();
        final Set<Long> likes = new LinkedHashSet<>();

        User(long id, String screenName, String name) {
            this.id = id;
            this.screenName = screenName;
            this.name = name;
        }
    }

    /** An OAuth token and its secret: an access token, or a request token waiting for a user to approve it. */
    public static final class Token {
        public final String token;
        public final String secret;
        long userId;
        String callback;
        String verifier;

        Token(String token, String secret) {
            this.token = token;
            this.secret = secret;
        }
    }

    static final class Tweet {
        final long id;
        final User user;
        final String text;
        final String source;
        final long createdAt = System.currentTimeMillis();
        Tweet retweetOf;
        long replyToStatusId;
        long replyToUserId;
        String replyToScreenName;
        long quotedId;
        Double latitude;
        Double longitude;
        final List<Media> media = new ArrayList<>();
        final List<String> hashtags = new ArrayList<>();
        final Set<Long> mentions = new HashSet<>();
        final Set<Long> retweets = new LinkedHashSet<>();
        final Set<Long> likedBy = new LinkedHashSet<>();

        Tweet(long id, User user, String text, String source) {
            this.id = id;
            this.user = user;
            this.text = text;
            this.source = source;
        }
    }

    static final class Media {
        final long id;
        final byte[] bytes;
        final String mimeType;
        final int width;
        final int height;

        Media(long id, byte[] bytes, String mimeType) {
            this.id = id;
            this.bytes = bytes;
            this.mimeType = mimeType;
            int[] size = Images.size(bytes, mimeType);
            this.width = size[0];
            this.height = size[1];
        }

        String type() {
            return mimeType.startsWith("video/") ? "video" : "photo";
        }

        String extension() {
            return mimeType.substring(mimeType.indexOf('/') + 1).replace("jpeg", "jpg");
        }
    }

    static final class UserList {
        final long id;
        final User owner;
        final long createdAt = System.currentTimeMillis();
        String name;
        String slug;
        String description = "";
        boolean isPublic = true;
        final Set<Long> members = new LinkedHashSet<>();
        final Set<Long> subscribers = new LinkedHashSet<>();

        UserList(long id, User owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    static final class Dm {
        final long id;
        final User sender;
        final User recipient;
        final String text;
        final long createdAt = System.currentTimeMillis();
        Media media;
        final Set<Long> hiddenFor = new HashSet<>();

        Dm(long id, User sender, User recipient, String text) {
            this.id = id;
            this.sender = sender;
            this.recipient = recipient;
            this.text = text;
        }
    }

    static final class SavedSearch {
        final long id;
        final User owner;
        final String query;
        final long createdAt = System.currentTimeMillis();

        SavedSearch(long id, User owner, String query) {
            this.id = id;
            this.owner = owner;
            this.query = query;
        }
    }

    /** A Twitter error: its HTTP status, and the code and message of the errors JSON. */
    static final class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A reply other than JSON with status 200: a redirect, a page, an image, a form-encoded token. */
    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        String location;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply text(int status, String contentType, String body) {
            return new Reply(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The trend places it knows: woeid, name, place type code and name, country, country code, parent woeid. */
    static final Object[][] PLACES = {
            {1L, "Worldwide", 19, "Supername", "", null, 0L},
            {23424856L, "Japan", 12, "Country", "Japan", "JP", 1L},
            {1118370L, "Tokyo", 7, "Town", "Japan", "JP", 23424856L},
            {15015370L, "Osaka", 7, "Town", "Japan", "JP", 23424856L},
            {23424977L, "United States", 12, "Country", "United States", "US", 1L},
            {2459115L, "New York", 7, "Town", "United States", "US", 23424977L},
            {23424975L, "United Kingdom", 12, "Country", "United Kingdom", "GB", 1L},
            {44418L, "London", 7, "Town", "United Kingdom", "GB", 23424975L},
    };

    private static final Pattern ID_PATH = Pattern.compile("(.*)/(\\d+)\\.json");
    private static final Pattern STATUS_URL = Pattern.compile("/status(?:es)?/(\\d+)");
    private static final Pattern TERM = Pattern.compile("-?\"[^\"]*\"|\\S+");
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    static final com.twitter.Extractor EXTRACTOR = new com.twitter.Extractor();

    final Map<Long, User> users = new LinkedHashMap<>();
    final TreeMap<Long, Tweet> tweets = new TreeMap<>();
    final Map<Long, Media> media = new HashMap<>();
    final Map<Long, UserList> lists = new LinkedHashMap<>();
    private final TreeMap<Long, Dm> dms = new TreeMap<>();
    private final Map<Long, SavedSearch> savedSearches = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Token> requestTokens = new HashMap<>();
    private String lastConsumerKey;
    private long lastId = 1000000000000000000L;
    private final SecureRandom random = new SecureRandom();
    String base;

    public static void main(String[] args) throws IOException {
        TwitterApiServer server = new TwitterApiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Twitter API stand-in: restBaseURL " + server.base + "/1.1/ , OAuth " + server.base + "/oauth/");
        for (int i = 1; i < args.length; i++) {
            String[] names = args[i].split(":", 2);
            User user = server.createUser(names[0], names.length > 1 ? names[1] : names[0]);
            Token token = server.issueToken(user.id);
            System.out.println("@" + user.screenName + " id " + user.id + " token " + token.token + " secret " + token.secret);
        }
    }

    /** Starts listening on the loopback address; port 0 takes a free port. */
    public synchronized TwitterApiServer start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "twitter-api-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
        http.start();
        String host = loopback instanceof Inet6Address ? "[" + loopback.getHostAddress() + "]" : loopback.getHostAddress();
        base = "http://" + host + ":" + http.getAddress().getPort();
        return this;
    }

    /** http://<loopback address>:<port>, the root the REST, OAuth and media paths hang from. */
    public String getBaseUrl() {
        return base;
    }

    /**
     * Points twitter4j at this server through its system properties: the REST base, the OAuth URLs, and the HttpClient
     * that sends media uploads (twitter4j has no property for their base) here too. ConfigurationBuilder reads these
     * for each new configuration; twitter4j's default configuration (ConfigurationContext.getInstance()) and its
     * HttpClient choice are read once, when twitter4j first uses them, so call this before that.
     */
    public TwitterApiServer pointTwitter4jHere() {
        System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
        System.setProperty("twitter4j.http.httpClient", "twitter4j.StandInUploadHttpClient");
        return this;
    }

    public synchronized User createUser(String screenName, String name) {
        return createUser(++lastId, screenName, name);
    }

    /** Creates a user with a given id, e.g. an account whose id the app names. */
    public synchronized User createUser(long id, String screenName, String name) {
        if (users.containsKey(id) || findUser(screenName) != null) {
            throw new ApiError(403, 44, "That user already exists.");
        }
        User user = new User(id, screenName, name);
        users.put(id, user);
        return user;
    }

    public synchronized Token issueToken(long userId) {
        Token token = new Token(userId + "-" + randomText(40), randomText(45));
        token.userId = userId;
        tokens.put(token.token, token);
        return token;
    }

    public synchronized String getLastConsumerKey() {
        return lastConsumerKey;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object result;
        try {
            Request r = new Request(exchange);
            synchronized (this) {
                result = route(r);
            }
        } catch (ApiError e) {
            JsonObject errors = new JsonObject();
            errors.add("errors", new JsonArray());
            errors.getAsJsonArray("errors").add(Json.error(e.code, e.getMessage()));
            result = Reply.text(e.status, "application/json;charset=utf-8", errors.toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
            result = Reply.text(500, "application/json;charset=utf-8", "{\"errors\":[{\"code\":131,\"message\":\"Internal error\"}]}");
        }
        Reply reply = result instanceof Reply ? (Reply) result
                : Reply.text(200, "application/json;charset=utf-8", ((JsonElement) result).toString());
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Object route(Request r) {
        String path = r.path;
        if (r.oauth.containsKey("oauth_consumer_key")) {
            lastConsumerKey = r.oauth.get("oauth_consumer_key");
        }
        if (path.startsWith("/media/") || path.startsWith("/profile_images/") || path.startsWith("/profile_banners/")) {
            return image(path);
        } else if (path.startsWith("/oauth/")) {
            return oauth(r, path.substring(7));
        } else if (path.equals("/standin/users")) {
            User user = r.get("user_id") != null ? createUser(r.getLong("user_id", 0), r.get("screen_name"), r.get("name"))
                    : createUser(r.get("screen_name"), r.get("name") != null ? r.get("name") : r.get("screen_name"));
            return new Json(this, r).user(user, false);
        } else if (!path.startsWith("/1.1/")) {
            throw new ApiError(404, 34, "Sorry, that page does not exist.");
        }
        String endpoint = path.substring(5);
        Matcher idPath = ID_PATH.matcher(endpoint);
        if (idPath.matches()) {
            r.params.put("id", idPath.group(2));
            endpoint = idPath.group(1) + "/:id";
        } else if (endpoint.endsWith(".json")) {
            endpoint = endpoint.substring(0, endpoint.length() - 5);
        }
        if (r.oauth.isEmpty()) {
            throw new ApiError(400, 215, "Bad Authentication data.");
        }
        Token token = tokens.get(r.oauth.get("oauth_token"));
        if (token == null) {
            throw new ApiError(401, 89, "Invalid or expired token.");
        }
        User me = users.get(token.userId);
        r.viewer = me;
        Json json = new Json(this, r);
        switch (endpoint) {
            case "statuses/home_timeline":
                return timeline(r, json, t -> (t.user == me || me.following.contains(t.user.id)) && visible(me, t)
                        && !(t.retweetOf != null && me.noRetweets.contains(t.user.id)));
            case "statuses/mentions_timeline":
                return timeline(r, json, t -> t.retweetOf == null && t.mentions.contains(me.id) && visible(me, t));
            case "statuses/user_timeline": {
                User user = user(r, me);
                boolean retweets = !"false".equals(r.get("include_rts"));
                boolean replies = !r.isTrue("exclude_replies");
                return timeline(r, json, t -> t.user == user && (retweets || t.retweetOf == null)
                        && (replies || t.replyToStatusId == 0));
            }
            case "favorites/list": {
                List<Tweet> liked = new ArrayList<>();
                for (long id : user(r, me).likes) {
                    liked.add(0, tweets.get(id));
                }
                return page(r, json, liked, 20, 200);
            }
            case "lists/statuses": {
                UserList list = list(r, me);
                boolean retweets = !"false".equals(r.get("include_rts"));
                return timeline(r, json, t -> list.members.contains(t.user.id) && (retweets || t.retweetOf == null)
                        && visible(me, t));
            }
            case "search/tweets":
                return search(r, json, me);
            case "statuses/show/:id":
                return json.status(status(r));
            case "statuses/lookup": {
                JsonArray found = new JsonArray();
                for (String id : r.get("id").split(",")) {
                    Tweet t = tweets.get(Long.parseLong(id.trim()));
                    if (t != null) {
                        found.add(json.status(t));
                    }
                }
                return found;
            }
            case "statuses/retweets/:id": {
                List<Tweet> retweets = new ArrayList<>();
                for (long id : original(status(r)).retweets) {
                    retweets.add(0, tweets.get(id));
                }
                return page(r, json, retweets, 20, 100);
            }
            case "statuses/retweet/:id":
                return json.status(retweet(me, original(status(r)), source(r)));
            case "statuses/destroy/:id": {
                Tweet t = status(r);
                if (t.user != me) {
                    throw new ApiError(403, 183, "You may not delete another user's status.");
                }
                JsonObject deleted = json.status(t);
                remove(t);
                return deleted;
            }
            case "statuses/update":
                return json.status(post(r, me));
            case "favorites/create": {
                Tweet t = original(status(r));
                if (!t.likedBy.add(me.id)) {
                    throw new ApiError(403, 139, "You have already favorited this status.");
                }
                me.likes.add(t.id);
                return json.status(t);
            }
            case "favorites/destroy": {
                Tweet t = original(status(r));
                if (!t.likedBy.remove(me.id)) {
                    throw new ApiError(404, 144, "No status found with that ID.");
                }
                me.likes.remove(t.id);
                return json.status(t);
            }
            case "media/upload": {
                Media m = store(upload(r, "media"));
                JsonObject uploaded = new JsonObject();
                uploaded.addProperty("media_id", m.id);
                uploaded.addProperty("media_id_string", String.valueOf(m.id));
                uploaded.addProperty("size", m.bytes.length);
                uploaded.addProperty("expires_after_secs", 86400);
                JsonObject kind = new JsonObject();
                if (m.type().equals("video")) {
                    kind.addProperty("video_type", m.mimeType);
                    uploaded.add("video", kind);
                } else {
                    kind.addProperty("image_type", m.mimeType);
                    kind.addProperty("w", m.width);
                    kind.addProperty("h", m.height);
                    uploaded.add("image", kind);
                }
                return uploaded;
            }
            case "users/show":
                return json.user(user(r, null), true);
            case "account/verify_credentials":
                return json.user(me, true);
            case "users/search": {
                String q = r.get("q").toLowerCase(Locale.ROOT);
                int count = Math.min(r.getInt("count", 20), 20);
                int skip = (Math.max(r.getInt("page", 1), 1) - 1) * count;
                JsonArray found = new JsonArray();
                for (User user : users.values()) {
                    if ((user.screenName.toLowerCase(Locale.ROOT).contains(q) || user.name.toLowerCase(Locale.ROOT).contains(q))
                            && skip-- <= 0 && found.size() < count) {
                        found.add(json.user(user, true));
                    }
                }
                return found;
            }
            case "users/report_spam": {
                User user = user(r, null);
                me.reportedSpam.add(user.id);
                block(me, user);
                return json.user(user, false);
            }
            case "account/update_profile":
                if (r.get("name") != null) {
                    me.name = r.get("name");
                }
                if (r.get("url") != null) {
                    me.url = r.get("url").isEmpty() ? null : r.get("url");
                }
                if (r.get("location") != null) {
                    me.location = r.get("location");
                }
                if (r.get("description") != null) {
                    me.description = r.get("description");
                }
                return json.user(me, true);
            case "account/update_profile_image":
                me.avatar = store(upload(r, "image"));
                return json.user(me, true);
            case "account/update_profile_banner":
                me.banner = store(upload(r, "banner"));
                return new Reply(201, "text/plain", new byte[0]);
            case "friends/ids":
                return ids(r, user(r, me).following, 5000);
            case "friends/list":
                return users(r, json, user(r, me).following, 20, 200);
            case "followers/list":
                return users(r, json, user(r, me).followers, 20, 200);
            case "friendships/create": {
                User user = user(r, null);
                if (user == me) {
                    throw new ApiError(403, 158, "You can't follow yourself.");
                } else if (user.blocking.contains(me.id)) {
                    throw new ApiError(403, 162, "You have been blocked from following this account at the request of the user.");
                }
                me.following.add(user.id);
                user.followers.add(me.id);
                return json.user(user, false);
            }
            case "friendships/destroy": {
                User user = user(r, null);
                me.following.remove(user.id);
                user.followers.remove(me.id);
                return json.user(user, false);
            }
            case "friendships/show": {
                User source = r.get("source_id") != null || r.get("source_screen_name") != null
                        ? user(r.get("source_id"), r.get("source_screen_name")) : me;
                return json.relationship(source, user(r.get("target_id"), r.get("target_screen_name")));
            }
            case "friendships/update": {
                User user = user(r, null);
                if (r.get("retweets") != null) {
                    if (r.isTrue("retweets")) {
                        me.noRetweets.remove(user.id);
                    } else {
                        me.noRetweets.add(user.id);
                    }
                }
                if (r.get("device") != null) {
                    if (r.isTrue("device")) {
                        me.notifications.add(user.id);
                    } else {
                        me.notifications.remove(user.id);
                    }
                }
                return json.relationship(me, user);
            }
            case "friendships/no_retweets/ids": {
                JsonArray ids = new JsonArray();
                for (long id : newestFirst(me.noRetweets)) {
                    ids.add(id);
                }
                return ids;
            }
            case "mutes/users/ids":
                return ids(r, me.muting, 5000);
            case "mutes/users/list":
                return users(r, json, me.muting, 20, 200);
            case "mutes/users/create": {
                User user = user(r, null);
                me.muting.add(user.id);
                return json.user(user, false);
            }
            case "mutes/users/destroy": {
                User user = user(r, null);
                me.muting.remove(user.id);
                return json.user(user, false);
            }
            case "blocks/ids":
                return ids(r, me.blocking, 5000);
            case "blocks/list":
                return users(r, json, me.blocking, 20, 200);
            case "blocks/create": {
                User user = user(r, null);
                block(me, user);
                return json.user(user, false);
            }
            case "blocks/destroy": {
                User user = user(r, null);
                me.blocking.remove(user.id);
                return json.user(user, false);
            }
            case "lists/list": {
                User user = user(r, me);
                List<UserList> owned = new ArrayList<>();
                List<UserList> subscribed = new ArrayList<>();
                for (UserList list : lists.values()) {
                    if (list.owner == user && visible(me, list)) {
                        owned.add(list);
                    } else if (list.subscribers.contains(user.id) && visible(me, list)) {
                        subscribed.add(list);
                    }
                }
                if (r.isTrue("reverse")) {
                    owned.addAll(subscribed);
                    subscribed = owned;
                } else {
                    subscribed.addAll(owned);
                }
                JsonArray array = new JsonArray();
                for (UserList list : subscribed) {
                    array.add(json.list(list));
                }
                return array;
            }
            case "lists/memberships": {
                User user = user(r, me);
                boolean ownedOnly = r.isTrue("filter_to_owned_lists");
                List<JsonElement> memberships = new ArrayList<>();
                for (UserList list : lists.values()) {
                    if (list.members.contains(user.id) && visible(me, list) && (!ownedOnly || list.owner == me)) {
                        memberships.add(0, json.list(list));
                    }
                }
                return cursored(r, memberships, "lists", 20, 1000);
            }
            case "lists/show":
                return json.list(list(r, me));
            case "lists/create": {
                UserList list = new UserList(++lastId, me);
                list.name = r.get("name");
                list.slug = slug(me, list.name);
                list.isPublic = !"private".equals(r.get("mode"));
                if (r.get("description") != null) {
                    list.description = r.get("description");
                }
                lists.put(list.id, list);
                return json.list(list);
            }
            case "lists/update": {
                UserList list = ownList(r, me);
                if (r.get("name") != null && !r.get("name").equals(list.name)) {
                    list.name = r.get("name");
                    list.slug = slug(me, list.name);
                }
                if (r.get("mode") != null) {
                    list.isPublic = !"private".equals(r.get("mode"));
                }
                if (r.get("description") != null) {
                    list.description = r.get("description");
                }
                return json.list(list);
            }
            case "lists/destroy": {
                UserList list = ownList(r, me);
                lists.remove(list.id);
                return json.list(list);
            }
            case "lists/members":
                return users(r, json, list(r, me).members, 20, 5000);
            case "lists/members/create": {
                UserList list = ownList(r, me);
                list.members.add(user(r, null).id);
                return json.list(list);
            }
            case "lists/members/destroy": {
                UserList list = ownList(r, me);
                list.members.remove(user(r, null).id);
                return json.list(list);
            }
            case "lists/subscribers":
                return users(r, json, list(r, me).subscribers, 20, 5000);
            case "lists/subscribers/create": {
                UserList list = list(r, me);
                list.subscribers.add(me.id);
                return json.list(list);
            }
            case "lists/subscribers/destroy": {
                UserList list = list(r, me);
                list.subscribers.remove(me.id);
                return json.list(list);
            }
            case "direct_messages/events/new": {
                JsonObject create = r.json.getAsJsonObject("event").getAsJsonObject("message_create");
                User recipient = users.get(create.getAsJsonObject("target").get("recipient_id").getAsLong());
                if (recipient == null) {
                    throw new ApiError(404, 108, "Cannot find specified user.");
                } else if (recipient.blocking.contains(me.id)) {
                    throw new ApiError(403, 349, "You cannot send messages to this user.");
                }
                JsonObject data = create.getAsJsonObject("message_data");
                Dm dm = new Dm(++lastId, me, recipient, data.get("text").getAsString());
                if (data.has("attachment")) {
                    dm.media = media.get(data.getAsJsonObject("attachment").getAsJsonObject("media").get("id").getAsLong());
                    if (dm.media == null) {
                        throw new ApiError(400, 324, "The validation of media ids failed.");
                    }
                }
                dms.put(dm.id, dm);
                JsonObject sent = new JsonObject();
                sent.add("event", json.dm(dm));
                return sent;
            }
            case "direct_messages/events/list": {
                int count = Math.min(r.getInt("count", 20), 50);
                JsonArray events = new JsonArray();
                String next = null;
                for (Dm dm : dms.headMap(r.getLong("cursor", Long.MAX_VALUE), true).descendingMap().values()) {
                    if ((dm.sender == me || dm.recipient == me) && !dm.hiddenFor.contains(me.id)) {
                        if (events.size() == count) {
                            next = String.valueOf(dm.id);
                            break;
                        }
                        events.add(json.dm(dm));
                    }
                }
                JsonObject list = new JsonObject();
                list.add("events", events);
                if (next != null) {
                    list.addProperty("next_cursor", next);
                }
                return list;
            }
            case "direct_messages/events/destroy":
                dm(r, me).hiddenFor.add(me.id);
                return new Reply(204, "text/plain", new byte[0]);
            case "saved_searches/list": {
                JsonArray array = new JsonArray();
                for (SavedSearch search : savedSearches.values()) {
                    if (search.owner == me) {
                        array.add(json.savedSearch(search));
                    }
                }
                return array;
            }
            case "saved_searches/create": {
                SavedSearch search = new SavedSearch(++lastId, me, r.get("query"));
                savedSearches.put(search.id, search);
                return json.savedSearch(search);
            }
            case "saved_searches/destroy/:id": {
                SavedSearch search = savedSearches.get(r.getLong("id", 0));
                if (search == null || search.owner != me) {
                    throw new ApiError(404, 34, "Sorry, that page does not exist.");
                }
                savedSearches.remove(search.id);
                return json.savedSearch(search);
            }
            case "trends/available": {
                JsonArray places = new JsonArray();
                for (Object[] place : PLACES) {
                    places.add(json.location(place, true));
                }
                return places;
            }
            case "trends/place":
                return trends(json, r.getLong("id", 0));
            case "help/configuration":
                return json.configuration();
            default:
                throw new ApiError(404, 34, "Sorry, that page does not exist.");
        }
    }

    private Object oauth(Request r, String step) {
        if (step.equals("request_token")) {
            Token request = new Token(randomText(27), randomText(32));
            request.callback = r.get("oauth_callback");
            requestTokens.put(request.token, request);
            return Reply.text(200, "text/html;charset=utf-8", "oauth_token=" + request.token + "&oauth_token_secret="
                    + request.secret + "&oauth_callback_confirmed=true");
        } else if (step.equals("authorize") || step.equals("authenticate")) {
            Token request = requestTokens.get(r.get("oauth_token"));
            if (request == null) {
                return Reply.text(403, "text/html;charset=utf-8", "<html><body><p>This page is no longer valid.</p></body></html>");
            }
            String screenName = r.get("screen_name");
            User user = screenName == null ? null : findUser(screenName);
            if (user == null) {
                return Reply.text(200, "text/html;charset=utf-8", "<html><body><form method=\"get\" action=\"/oauth/" + step
                        + "\"><p>" + (screenName == null ? "Sign in to authorize the app." : "No account @" + html(screenName) + ".")
                        + "</p><input type=\"hidden\" name=\"oauth_token\" value=\"" + html(request.token)
                        + "\"><input name=\"screen_name\" placeholder=\"screen name\"><input type=\"submit\" value=\"Authorize app\">"
                        + "</form></body></html>");
            }
            request.userId = user.id;
            request.verifier = randomText(32);
            if (request.callback == null || request.callback.equals("oob")) {
                return Reply.text(200, "text/html;charset=utf-8", "<html><body><p>PIN: <code>" + request.verifier + "</code></p></body></html>");
            }
            Reply redirect = new Reply(302, "text/html;charset=utf-8", new byte[0]);
            redirect.location = request.callback + (request.callback.contains("?") ? "&" : "?") + "oauth_token="
                    + encode(request.token) + "&oauth_verifier=" + encode(request.verifier);
            return redirect;
        } else if (step.equals("access_token")) {
            Token request = requestTokens.get(r.oauth.get("oauth_token"));
            if (request == null || request.verifier == null || !request.verifier.equals(r.get("oauth_verifier"))) {
                return Reply.text(401, "text/plain;charset=utf-8", "Invalid request token.");
            }
            requestTokens.remove(request.token);
            Token access = issueToken(request.userId);
            return Reply.text(200, "text/html;charset=utf-8", "oauth_token=" + access.token + "&oauth_token_secret=" + access.secret
                    + "&user_id=" + request.userId + "&screen_name=" + encode(users.get(request.userId).screenName));
        }
        throw new ApiError(404, 34, "Sorry, that page does not exist.");
    }

    /** /media/<id>.<ext>[:size], /profile_images/<id or d+user id>[_size].<ext>, /profile_banners/<user>/<id>/<size>. */
    private Reply image(String path) {
        String[] parts = path.split("/");
        String name = parts.length > 2 ? parts[2] : "";
        if (path.startsWith("/profile_banners/")) {
            name = parts.length > 3 ? parts[3] : "";
        }
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).replaceAll(":.*", "") : "";
        String key = name.replaceAll("[.:].*", "");
        if (path.startsWith("/profile_images/") && key.contains("_")) {
            key = key.substring(0, key.lastIndexOf('_'));
        }
        if (path.startsWith("/profile_images/d") && users.containsKey(Long.parseLong(key.substring(1)))) {
            long userId = Long.parseLong(key.substring(1));
            return new Reply(200, "image/png", Images.solidPng((int) (userId * 0x9E3779B97F4A7C15L >>> 40) & 0xFFFFFF | 0x303030, 48, 48));
        }
        Media m = key.matches("\\d+") ? media.get(Long.parseLong(key)) : null;
        if (m == null) {
            throw new ApiError(404, 34, "Sorry, that page does not exist.");
        } else if (m.type().equals("video") && extension.equals("png")) {
            return new Reply(200, "image/png", Images.solidPng(0x606060, 64, 36));
        }
        return new Reply(200, m.mimeType, m.bytes);
    }

    private JsonArray timeline(Request r, Json json, Predicate<Tweet> filter) {
        List<Tweet> found = new ArrayList<>();
        for (Tweet t : tweets.descendingMap().values()) {
            if (filter.test(t)) {
                found.add(t);
            }
        }
        return page(r, json, found, 20, 200);
    }

    /** The tweets (newest first) between since_id (exclusive) and max_id (inclusive), at most count of them. */
    private JsonArray page(Request r, Json json, List<Tweet> newestFirst, int defaultCount, int maxCount) {
        long since = r.getLong("since_id", 0);
        long max = r.getLong("max_id", Long.MAX_VALUE);
        int count = Math.min(r.getInt("count", defaultCount), maxCount);
        JsonArray out = new JsonArray();
        for (Tweet t : newestFirst) {
            if (t.id > since && t.id <= max && out.size() < count) {
                out.add(json.status(t));
            }
        }
        return out;
    }

    private JsonObject search(Request r, Json json, User me) {
        String q = r.get("q");
        if (q == null || q.trim().isEmpty()) {
            throw new ApiError(400, 25, "Query parameters are missing.");
        }
        long since = r.getLong("since_id", 0);
        long max = r.getLong("max_id", Long.MAX_VALUE);
        int count = Math.min(r.getInt("count", 15), 100);
        JsonArray statuses = new JsonArray();
        long first = 0;
        long last = 0;
        boolean more = false;
        for (Tweet t : tweets.descendingMap().values()) {
            if (t.id > since && t.id <= max && visible(me, t) && matches(q, t)) {
                if (statuses.size() == count) {
                    more = true;
                    break;
                }
                statuses.add(json.status(t));
                first = first == 0 ? t.id : first;
                last = t.id;
            }
        }
        JsonObject metadata = new JsonObject();
        metadata.addProperty("completed_in", 0.001);
        metadata.addProperty("max_id", first);
        metadata.addProperty("max_id_str", String.valueOf(first));
        if (more) {
            metadata.addProperty("next_results", "?max_id=" + (last - 1) + "&q=" + encode(q) + "&count=" + count
                    + "&include_entities=1&result_type=recent");
        }
        metadata.addProperty("query", encode(q));
        metadata.addProperty("refresh_url", "?since_id=" + first + "&q=" + encode(q) + "&result_type=recent&include_entities=1");
        metadata.addProperty("count", count);
        metadata.addProperty("since_id", since);
        metadata.addProperty("since_id_str", String.valueOf(since));
        JsonObject result = new JsonObject();
        result.add("statuses", statuses);
        result.add("search_metadata", metadata);
        return result;
    }

    /** Terms joined by AND (or by a space) must all match, and " OR " joins alternatives. */
    private boolean matches(String q, Tweet t) {
        for (String alternative : q.split(" OR ")) {
            boolean all = true;
            Matcher terms = TERM.matcher(alternative);
            while (all && terms.find()) {
                all = term(terms.group(), t);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private boolean term(String term, Tweet t) {
        if (term.equals("AND")) {
            return true;
        } else if (term.length() > 1 && term.startsWith("-")) {
            return !term(term.substring(1), t);
        }
        Tweet content = original(t);
        String lower = term.toLowerCase(Locale.ROOT);
        switch (lower) {
            case "filter:replies":
                return content.replyToStatusId != 0;
            case "exclude:replies":
                return content.replyToStatusId == 0;
            case "filter:retweets":
            case "filter:nativeretweets":
                return t.retweetOf != null;
            case "exclude:retweets":
            case "exclude:nativeretweets":
                return t.retweetOf == null;
            case "filter:media":
                return !content.media.isEmpty();
            case "filter:images":
            case "filter:videos":
                for (Media m : content.media) {
                    if (m.type().equals(lower.equals("filter:images") ? "photo" : "video")) {
                        return true;
                    }
                }
                return false;
            case "filter:links":
                return !content.media.isEmpty() || !EXTRACTOR.extractURLs(content.text).isEmpty();
        }
        if (lower.startsWith("from:")) {
            return t.user.screenName.equalsIgnoreCase(term.substring(5));
        } else if (lower.startsWith("to:")) {
            return term.substring(3).equalsIgnoreCase(content.replyToScreenName);
        } else if (lower.startsWith("#") && lower.length() > 1) {
            for (String tag : content.hashtags) {
                if (tag.equalsIgnoreCase(term.substring(1))) {
                    return true;
                }
            }
            return false;
        } else if (lower.startsWith("@") && lower.length() > 1) {
            User user = findUser(term.substring(1));
            return user != null && content.mentions.contains(user.id);
        }
        if (lower.length() > 1 && lower.startsWith("\"") && lower.endsWith("\"")) {
            lower = lower.substring(1, lower.length() - 1);
        }
        return content.text.toLowerCase(Locale.ROOT).contains(lower);
    }

    private Tweet post(Request r, User me) {
        String text = r.get("status") == null ? "" : r.get("status");
        Tweet t = new Tweet(++lastId, me, text, source(r));
        if (r.get("media_ids") != null && !r.get("media_ids").isEmpty()) {
            for (String id : r.get("media_ids").split(",")) {
                Media m = media.get(Long.parseLong(id.trim()));
                if (m == null) {
                    throw new ApiError(400, 324, "The validation of media ids failed.");
                }
                t.media.add(m);
            }
        }
        if (text.isEmpty() && t.media.isEmpty()) {
            throw new ApiError(403, 170, "Missing required parameter: status.");
        }
        Tweet parent = tweets.get(r.getLong("in_reply_to_status_id", 0));
        if (parent != null) {
            t.replyToStatusId = parent.id;
            t.replyToUserId = parent.user.id;
            t.replyToScreenName = parent.user.screenName;
        }
        if (r.get("attachment_url") != null) {
            Matcher url = STATUS_URL.matcher(r.get("attachment_url"));
            Tweet quoted = url.find() ? tweets.get(Long.parseLong(url.group(1))) : null;
            if (quoted == null) {
                throw new ApiError(400, 44, "attachment_url parameter is invalid.");
            }
            t.quotedId = quoted.id;
        }
        if (r.get("lat") != null && r.get("long") != null && !"false".equals(r.get("display_coordinates"))) {
            t.latitude = Double.valueOf(r.get("lat"));
            t.longitude = Double.valueOf(r.get("long"));
        }
        return add(t);
    }

    private Tweet retweet(User me, Tweet original, String source) {
        if (myRetweet(me, original) != null) {
            throw new ApiError(403, 327, "You have already retweeted this Tweet.");
        }
        Tweet t = new Tweet(++lastId, me, "RT @" + original.user.screenName + ": " + original.text, source);
        t.retweetOf = original;
        original.retweets.add(t.id);
        return add(t);
    }

    private Tweet add(Tweet t) {
        t.hashtags.addAll(EXTRACTOR.extractHashtags(t.text));
        for (String screenName : EXTRACTOR.extractMentionedScreennames(t.text)) {
            User mentioned = findUser(screenName);
            if (mentioned != null) {
                t.mentions.add(mentioned.id);
            }
        }
        t.user.statuses++;
        tweets.put(t.id, t);
        return t;
    }

    /** Deletes a tweet with its retweets and likes. */
    private void remove(Tweet t) {
        tweets.remove(t.id);
        t.user.statuses--;
        if (t.retweetOf != null) {
            t.retweetOf.retweets.remove(t.id);
        }
        for (long id : new ArrayList<>(t.retweets)) {
            remove(tweets.get(id));
        }
        for (long userId : t.likedBy) {
            users.get(userId).likes.remove(t.id);
        }
    }

    Tweet myRetweet(User me, Tweet original) {
        for (long id : original.retweets) {
            if (tweets.get(id).user == me) {
                return tweets.get(id);
            }
        }
        return null;
    }

    static Tweet original(Tweet t) {
        return t.retweetOf != null ? t.retweetOf : t;
    }

    private void block(User me, User user) {
        me.blocking.add(user.id);
        me.following.remove(user.id);
        me.followers.remove(user.id);
        user.following.remove(me.id);
        user.followers.remove(me.id);
    }

    private static boolean visible(User me, Tweet t) {
        return !hidden(me, t.user) && (t.retweetOf == null || !hidden(me, t.retweetOf.user));
    }

    private static boolean hidden(User me, User user) {
        return me.muting.contains(user.id) || me.blocking.contains(user.id) || user.blocking.contains(me.id);
    }

    private static boolean visible(User me, UserList list) {
        return list.isPublic || list.owner == me;
    }

    private Tweet status(Request r) {
        Tweet t = tweets.get(r.getLong("id", 0));
        if (t == null) {
            throw new ApiError(404, 144, "No status found with that ID.");
        }
        return t;
    }

    /** The user named by user_id or screen_name, else the given one. */
    private User user(Request r, User otherwise) {
        if (r.get("user_id") == null && r.get("screen_name") == null && otherwise != null) {
            return otherwise;
        }
        return user(r.get("user_id"), r.get("screen_name"));
    }

    private User user(String id, String screenName) {
        User user = id != null ? users.get(Long.parseLong(id)) : screenName != null ? findUser(screenName) : null;
        if (user == null) {
            throw new ApiError(404, 50, "User not found.");
        }
        return user;
    }

    User findUser(String screenName) {
        for (User user : users.values()) {
            if (user.screenName.equalsIgnoreCase(screenName)) {
                return user;
            }
        }
        return null;
    }

    /** The list named by list_id, or by slug and owner_id / owner_screen_name, if the viewer may see it. */
    private UserList list(Request r, User me) {
        UserList found = r.get("list_id") != null ? lists.get(r.getLong("list_id", 0)) : null;
        if (found == null && r.get("slug") != null) {
            for (UserList list : lists.values()) {
                if (list.slug.equals(r.get("slug")) && (list.owner.id == r.getLong("owner_id", -1)
                        || list.owner.screenName.equalsIgnoreCase(String.valueOf(r.get("owner_screen_name"))))) {
                    found = list;
                }
            }
        }
        if (found == null || !visible(me, found)) {
            throw new ApiError(404, 34, "Sorry, that page does not exist.");
        }
        return found;
    }

    private UserList ownList(Request r, User me) {
        UserList list = list(r, me);
        if (list.owner != me) {
            throw new ApiError(403, 220, "Your credentials do not allow access to this resource.");
        }
        return list;
    }

    private String slug(User owner, String name) {
        String slug = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "-").replaceAll("^-+|-+$", "");
        slug = slug.isEmpty() ? "list" : slug;
        String unique = slug;
        for (int n = 1; ; n++) {
            boolean taken = false;
            for (UserList list : lists.values()) {
                taken |= list.owner == owner && list.slug.equals(unique) && !list.name.equals(name);
            }
            if (!taken) {
                return unique;
            }
            unique = slug + n;
        }
    }

    private Dm dm(Request r, User me) {
        Dm dm = dms.get(r.getLong("id", 0));
        if (dm == null || (dm.sender != me && dm.recipient != me) || dm.hiddenFor.contains(me.id)) {
            throw new ApiError(404, 34, "Sorry, that page does not exist.");
        }
        return dm;
    }

    private byte[] upload(Request r, String name) {
        byte[] data = r.files.get(name);
        if (data == null) {
            throw new ApiError(400, 38, name + " parameter is missing.");
        }
        return data;
    }

    private Media store(byte[] data) {
        String mimeType = Images.mimeType(data);
        if (mimeType == null) {
            throw new ApiError(400, 324, "Unsupported media type.");
        }
        Media m = new Media(++lastId, data, mimeType);
        media.put(m.id, m);
        return m;
    }

    private String source(Request r) {
        return "<a href=\"" + base + "/\" rel=\"nofollow\">" + html(String.valueOf(r.oauth.get("oauth_consumer_key"))) + "</a>";
    }

    private static List<Long> newestFirst(Set<Long> ids) {
        List<Long> list = new ArrayList<>(ids);
        Collections.reverse(list);
        return list;
    }

    private JsonObject ids(Request r, Set<Long> ids, int maxCount) {
        List<JsonElement> elements = new ArrayList<>();
        for (long id : newestFirst(ids)) {
            elements.add(new com.google.gson.JsonPrimitive(id));
        }
        return cursored(r, elements, "ids", maxCount, maxCount);
    }

    private JsonObject users(Request r, Json json, Set<Long> ids, int defaultCount, int maxCount) {
        List<JsonElement> elements = new ArrayList<>();
        for (long id : newestFirst(ids)) {
            elements.add(json.user(users.get(id), false));
        }
        return cursored(r, elements, "users", defaultCount, maxCount);
    }

    /**
     * A cursored page: cursor -1 is the first page, next_cursor the start of the next, previous_cursor minus this one's;
     * cursor 0 (the next_cursor of the last page) is past the end, an empty page.
     */
    private JsonObject cursored(Request r, List<JsonElement> all, String key, int defaultCount, int maxCount) {
        long cursor = r.getLong("cursor", -1);
        int count = Math.max(1, Math.min(r.getInt("count", defaultCount), maxCount));
        int start = cursor == -1 ? 0 : cursor > 0 ? (int) cursor : cursor == 0 ? all.size() : Math.max(0, (int) -cursor - count);
        JsonArray page = new JsonArray();
        for (int i = start; i < all.size() && i < start + count; i++) {
            page.add(all.get(i));
        }
        long next = start + count < all.size() ? start + count : 0;
        long previous = start > 0 ? -start : 0;
        JsonObject result = new JsonObject();
        result.add(key, page);
        result.addProperty("next_cursor", next);
        result.addProperty("next_cursor_str", String.valueOf(next));
        result.addProperty("previous_cursor", previous);
        result.addProperty("previous_cursor_str", String.valueOf(previous));
        return result;
    }

    /** Hashtags posted by users in the place (everyone for woeid 1), most used first. */
    private JsonArray trends(Json json, long woeid) {
        Object[] place = null;
        for (Object[] known : PLACES) {
            place = known[0].equals(woeid) ? known : place;
        }
        if (place == null) {
            throw new ApiError(404, 34, "Sorry, that page does not exist.");
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, String> shown = new HashMap<>();
        for (Tweet t : tweets.descendingMap().values()) {
            if (woeid == 1 || inPlace(t.user, place)) {
                for (String tag : t.hashtags) {
                    String key = tag.toLowerCase(Locale.ROOT);
                    counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
                    if (!shown.containsKey(key)) {
                        shown.put(key, tag);
                    }
                }
            }
        }
        List<String> keys = new ArrayList<>(counts.keySet());
        keys.sort((a, b) -> counts.get(b) - counts.get(a));
        JsonArray trends = new JsonArray();
        for (String key : keys.subList(0, Math.min(50, keys.size()))) {
            trends.add(json.trend("#" + shown.get(key), counts.get(key)));
        }
        JsonObject result = new JsonObject();
        result.add("trends", trends);
        String now = Json.isoDate(System.currentTimeMillis());
        result.addProperty("as_of", now);
        result.addProperty("created_at", now);
        JsonArray locations = new JsonArray();
        locations.add(json.location(place, false));
        result.add("locations", locations);
        JsonArray array = new JsonArray();
        array.add(result);
        return array;
    }

    /** A user is in a place when the location of the profile names it, or, for a country, one of its towns. */
    private static boolean inPlace(User user, Object[] place) {
        String location = user.location.toLowerCase(Locale.ROOT);
        for (Object[] known : PLACES) {
            if ((known == place || known[6].equals(place[0])) && location.contains(((String) known[1]).toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private String randomText(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return text.toString();
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
