/*
 * Converts a twitter4j Status into one ActiveAndroid row of the bt_status table. It also holds
 * static helpers that read, trim and delete the rows of each timeline kind, plus a few
 * preference-backed counters and lists. Nested data such as the user, quoted and retweeted
 * statuses, entity arrays, geo and place lives in two forms: a parsed field that callers use, and
 * a JSON string column that is what the database stores. saveStatus writes each parsed field into
 * its string column, saves, then calls restoreFields to parse the strings back and null them. The
 * lazy getters do the same parsing on first access for rows loaded by the query helpers.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.b0ne.android.orcommon.KVStorage;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Place;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

/**
 * ownerId, tlType and statusId share index group group1, which matches the where clauses below:
 * they filter by timeline and owner and sort by statusId.
 */
@Table(name = "bt_status")
public class BTStatus extends Model {
    /**
     * The constructor stores 0 here for any non-positive owner. The home (tlType 1) and user
     * timeline (tlType 2) queries filter on this column.
     */
    @Column(indexGroups = { "group1" }, name = "ownerId")
    public long ownerId = 0L;

    /**
     * Defaults to 1, the value every home timeline query uses. The helpers below use 2 for user, 3
     * for mentions, 5 for list, 6 for favorites and 7 for search timelines.
     */
    @Column(indexGroups = { "group1" }, name = "tlType")
    public int tlType = 1; // タイムラインタイプ

    /**
     * Rows built from a Status keep 0; createWithId sets 1. getHomeTimeline drops rows that have 0
     * here, no createdAt and no user.
     */
    @Column(name = "viewType")
    public int viewType; // 表示タイプ

    /**
     * trimFavoritesTimeline (tlType 6) and trimMentionsTimeline (tlType 3) key their rows by this
     * column instead of ownerId.
     */
    @Column(name = "tlUserId")
    public long tlUserId; // タイムラインユーザID

    /**
     * Together with tlListOwnerId, identifies one list timeline in trimListTimeline.
     */
    @Column(name = "tlListSlug")
    public String tlListSlug; // タイムラインリストスラグ (5:List)
    @Column(name = "tlListOwnerId")
    public long tlListOwnerId; // タイムラインリストオーナーID (5:List)

    /**
     * trimSearchTimeline only matches rows where this value is 10.
     */
    @Column(name = "tlSearchType")
    public int tlSearchType; // タイムラインサーチタイプ (7:Search)
    @Column(name = "tlSearchWord")
    public String tlSearchWord; // タイムラインサーチワード (7:Search)

    /**
     * Ordering key for every timeline read and trim below. A larger statusId is treated as newer,
     * and trims delete everything below a cutoff id.
     */
    @Column(indexGroups = { "group1" }, name = "statusId", notNull = true)
    public long statusId;

    /**
     * Marked notNull, which is why createWithId fills it with the current date even for a
     * placeholder.
     */
    @Column(name = "createdAt", notNull = true)
    public Date createdAt;

    /**
     * When true, isFilteredStatus judges the retweeted status's author and text instead of this
     * row's. It dereferences getRetweetedStatus() without a check, so such a row needs
     * retweetedStatus or retweetedStatusJson set.
     */
    @Column(name = "isRetweet")
    public Boolean isRetweet = false;

    @Column(name = "isRetweeted")
    public Boolean isRetweeted = false;

    @Column(name = "rtCount")
    public int rtCount;

    @Column(name = "favCount")
    public int favCount;

    @Column(name = "isFavorited")
    public Boolean isFavorited = false;

    @Column(name = "isRetweetedByMe")
    public Boolean isRetweetedByMe = false;

    @Column(name = "inReplyToStatusId")
    public long inReplyToStatusId;

    @Column(name = "inReplyToUserId")
    public long inReplyToUserId;

    @Column(name = "inReplyToScreenName")
    public String inReplyToScreenName;

    @Column(name = "currentUserRetweetId")
    public long currentUserRetweetId;

    /**
     * notNull, so placeholder rows store "" rather than leaving it null.
     */
    @Column(name = "text", notNull = true)
    public String text;

    @Column(name = "source", notNull = true)
    public String source;

    /**
     * Persisted form of urlEntities, written by saveStatus and cleared again by restoreFields.
     */
    @Column(name = "urlEntitiesJson")
    public String urlEntitiesJson = null;
    /**
     * Not a column. It is filled by the constructor or parsed from urlEntitiesJson, and each
     * element is a hash with displayUrl, expandedUrl, text, url, start and end.
     */
    public net.vvakame.util.jsonpullparser.util.JsonArray urlEntities;

    /**
     * Persisted form of imgUrlEntities, handled the same way as urlEntitiesJson.
     */
    @Column(name = "imgUrlEntitiesJson")
    public String imgUrlEntitiesJson = null;
    /**
     * Holds only the URL entity hashes for which the constructor found an image link; each of
     * these also carries an imgUrl key.
     */
    public net.vvakame.util.jsonpullparser.util.JsonArray imgUrlEntities;

    @Column(name = "mediaEntitiesJson")
    public String mediaEntitiesJson = null;
    /**
     * Not a column. getVideoUrl reads only the first element of this list.
     */
    public List<MediaEntity2> mediaEntities;

    @Column(name = "extendedMediaEntitiesJson")
    public String extendedMediaEntitiesJson = null;
    public List<MediaEntity2> extendedMediaList;

    @Column(name = "userMetionEntitiesJson")
    public String userMentionEntitiesJson = null;
    /**
     * Mention hashes with id, name, screenName, text, start and end; stored through
     * userMentionEntitiesJson, whose column name is the annotation's value.
     */
    public net.vvakame.util.jsonpullparser.util.JsonArray userMentionEntities;

    @Column(name = "hashtagEntitiesJson")
    public String hashtagEntitiesJson = null;
    /**
     * Hashtag hashes with text, start and end only.
     */
    public net.vvakame.util.jsonpullparser.util.JsonArray hashtagEntities;

    /**
     * The retweeted status is embedded as a JSON document produced by toJson, not stored as a
     * separate row or a reference.
     */
    @Column(name = "retweetedStatusJson")
    public String retweetedStatusJson = null;
    public BTStatus retweetedStatus;

    @Column(name = "quotedStatusJson")
    public String quotedStatusJson = null;
    public BTStatus quotedStatus;

    /**
     * Stays null when the source status has no place, and then saveStatus leaves it null as well.
     */
    @Column(name = "placeJson")
    public String placeJson = null;
    public net.vvakame.util.jsonpullparser.util.JsonHash place;

    @Column(name = "geoJson")
    public String geoJson = null;
    /**
     * Hash with latitude and longitude, set only when the status carried a geo location.
     */
    public net.vvakame.util.jsonpullparser.util.JsonHash geo;

    /**
     * notNull. saveStatus fills it from user, and createWithId puts "" here so that a placeholder
     * row can still be saved.
     */
    @Column(name = "userJson", notNull = true)
    public String userJson;
    public BTTwitterUser user;

    /**
     * Defaults to true. Nothing in this class changes it.
     */
    @Column(name = "isAlreadyRead")
    public Boolean isAlreadyRead = true;

    // コンストラクタ
    public BTStatus() { }

    /**
     * Fills only the parsed fields; every *Json column stays null until saveStatus serializes
     * them. A null status leaves all defaults in place, which is the same state as the no-arg
     * constructor.
     */
    public BTStatus(Status status, long ownerId) {
        if (status != null) {
            // Any non-positive owner id, for example -1 or 0, is stored as 0.
            if (ownerId > 0) {
                this.ownerId = ownerId;
            } else {
                this.ownerId = 0L;
            }
            this.statusId = status.getId();
            this.createdAt = status.getCreatedAt();
            this.isRetweet = status.isRetweet();
            this.isRetweeted = status.isRetweeted();
            this.rtCount = status.getRetweetCount();
            this.favCount = status.getFavoriteCount();
            this.user = BTTwitterUser.fromUser(status.getUser());
            this.inReplyToStatusId = status.getInReplyToStatusId();
            this.inReplyToUserId = status.getInReplyToUserId();
            this.inReplyToScreenName = status.getInReplyToScreenName();
            this.currentUserRetweetId = status.getCurrentUserRetweetId();
            // Nested statuses are converted recursively with owner 0. They are never saved as rows
            // of their own: they only reach the database as JSON inside the outer row when it is
            // saved.
            if (status.getQuotedStatus() != null) {
                this.quotedStatus = new BTStatus(status.getQuotedStatus(), 0);
            }
            if (status.getRetweetedStatus() != null) {
                this.retweetedStatus = new BTStatus(status.getRetweetedStatus(), 0);
            }
            this.text = status.getText();
            this.isFavorited = status.isFavorited();
            this.source = status.getSource();

            // Each URL entity becomes a hash. The same loop also decides which entities count as
            // images.
            net.vvakame.util.jsonpullparser.util.JsonArray urlEntities = new net.vvakame.util.jsonpullparser.util.JsonArray();
            URLEntity[] arrayURLEntity = status.getURLEntities();
            net.vvakame.util.jsonpullparser.util.JsonArray imgUrlEntities = new net.vvakame.util.jsonpullparser.util.JsonArray();
            for (int i = 0; i < arrayURLEntity.length; i++) {
                net.vvakame.util.jsonpullparser.util.JsonHash array = new net.vvakame.util.jsonpullparser.util.JsonHash();
                URLEntity entity = arrayURLEntity[i];

                String expandedUrl = entity.getExpandedURL();
                String displayUrl = entity.getDisplayURL();

                array.put("displayUrl", displayUrl);
                array.put("expandedUrl", expandedUrl);
                array.put("text", entity.getText());
                array.put("url", entity.getURL());
                array.put("start", entity.getStart());
                array.put("end", entity.getEnd());
                urlEntities.add(array);

                // The tests run in order and stop at the first match. A direct image URL is used
                // as is; otherwise a URL that MediaUrlUtils can resolve uses the resolved address;
                // otherwise one of the three link kinds tested on the display URL keeps the
                // expanded URL as imgUrl.
                if (MediaUrlUtils.isImageUrl(expandedUrl)) {
                    array.put("imgUrl", expandedUrl);
                    imgUrlEntities.add(array);
                } else if (MediaUrlUtils.resolveImageUrl(expandedUrl) != null) {
                    // resolveImageUrl is called a second time here to obtain the value already
                    // tested as non-null above.
                    array.put("imgUrl", MediaUrlUtils.resolveImageUrl(expandedUrl));
                    imgUrlEntities.add(array);
                } else if (MediaUrlUtils.isVineUrl(displayUrl) ||
                        MediaUrlUtils.isInstagramUrl(displayUrl) ||
                        MediaUrlUtils.isFlickrUrl(displayUrl)) {
                    array.put("imgUrl", expandedUrl);
                    imgUrlEntities.add(array);
                }
            }
            this.urlEntities = urlEntities;
            this.imgUrlEntities = imgUrlEntities;

            // Each twitter4j MediaEntity is wrapped in MediaEntity2, whose list form toJsonList
            // and parseList can round-trip.
            List<MediaEntity2> mediaList = new ArrayList<MediaEntity2>();
            MediaEntity[] arrayMediaEntity = status.getMediaEntities();
            for (int i = 0; i < arrayMediaEntity.length; i++) {
                MediaEntity entity = arrayMediaEntity[i];
                mediaList.add(new MediaEntity2(entity));
            }
            this.mediaEntities = mediaList;

            net.vvakame.util.jsonpullparser.util.JsonArray mentionEntities = new net.vvakame.util.jsonpullparser.util.JsonArray();
            UserMentionEntity[] arrayUrlEntity = status.getUserMentionEntities();
            for (int i = 0; i < arrayUrlEntity.length; i++) {
                UserMentionEntity entity = arrayUrlEntity[i];
                net.vvakame.util.jsonpullparser.util.JsonHash array = new net.vvakame.util.jsonpullparser.util.JsonHash();
                array.put("id", entity.getId());
                array.put("name", entity.getName());
                array.put("screenName", entity.getScreenName());
                array.put("text", entity.getText());
                array.put("start", entity.getStart());
                array.put("end", entity.getEnd());
                mentionEntities.add(array);
            }
            this.userMentionEntities = mentionEntities;

            net.vvakame.util.jsonpullparser.util.JsonArray hashtagEntities = new net.vvakame.util.jsonpullparser.util.JsonArray();
            HashtagEntity[] arrayHashtagEntity = status.getHashtagEntities();
            for (int i = 0; i < arrayHashtagEntity.length; i++) {
                HashtagEntity entity = arrayHashtagEntity[i];
                net.vvakame.util.jsonpullparser.util.JsonHash array = new net.vvakame.util.jsonpullparser.util.JsonHash();
                array.put("text", entity.getText());
                array.put("start", entity.getStart());
                array.put("end", entity.getEnd());
                hashtagEntities.add(array);
            }
            this.hashtagEntities = hashtagEntities;

            // getGeoLocation() is called again for each coordinate instead of being held in a
            // local.
            if (status.getGeoLocation() != null) {
                net.vvakame.util.jsonpullparser.util.JsonHash geoLocation = new net.vvakame.util.jsonpullparser.util.JsonHash();
                geoLocation.put("latitude", status.getGeoLocation().getLatitude());
                geoLocation.put("longitude", status.getGeoLocation().getLongitude());
                this.geo = geoLocation;
            }

            // Copies the place's descriptive fields into a hash. Geo coordinates are kept
            // separately, in geo.
            if (status.getPlace() != null) {
                Place place = status.getPlace();
                net.vvakame.util.jsonpullparser.util.JsonHash placeJson = new net.vvakame.util.jsonpullparser.util.JsonHash();
                placeJson.put("id", place.getId());
                placeJson.put("name", place.getName());
                placeJson.put("streetAddress", place.getStreetAddress());
                placeJson.put("countryCode", place.getCountryCode());
                placeJson.put("country", place.getCountry());
                placeJson.put("placeType", place.getPlaceType());
                placeJson.put("url", place.getURL());
                placeJson.put("fullName", place.getFullName());
                this.place = placeJson;
            }
        }
    }

    // DataBase
    public final long saveStatus() {
        // Each non-null parsed field overwrites its string column. A null parsed field leaves
        // whatever string the column already held, so that string is saved unchanged. The value
        // returned is the row id from Model.save.
        if (this.user != null) {
            this.userJson = this.user.toJsonString();
        }
        if (this.quotedStatus != null) {
            this.quotedStatusJson = this.quotedStatus.toJson();
        }
        if (this.retweetedStatus != null) {
            this.retweetedStatusJson = this.retweetedStatus.toJson();
        }
        if (this.urlEntities != null) {
            this.urlEntitiesJson = this.urlEntities.toString();
        }
        if (this.imgUrlEntities != null) {
            this.imgUrlEntitiesJson = this.imgUrlEntities.toString();
        }
        if (this.mediaEntities != null) {
            this.mediaEntitiesJson = MediaEntity2.toJsonList(this.mediaEntities);
        }
        if (this.userMentionEntities != null) {
            this.userMentionEntitiesJson = this.userMentionEntities.toString();
        }
        if (this.hashtagEntities != null) {
            this.hashtagEntitiesJson = this.hashtagEntities.toString();
        }
        if (this.geo != null) {
            this.geoJson = this.geo.toString();
        }
        if (this.place != null) {
            this.placeJson = this.place.toString();
        }
        // ActiveAndroid inserts a new row when this model has no id yet; otherwise it updates the
        // existing row.
        long id = this.save();
        // Rebuilds the parsed fields from the strings just saved and nulls the strings. After
        // this, quoted and retweeted statuses are fresh objects parsed from JSON, not the
        // instances that were there before.
        this.restoreFields();
        return id;
    }

    /**
     * Turns each string column back into its parsed field and nulls the string afterward. A second
     * call therefore finds no strings: user, quotedStatus, retweetedStatus, geo and place keep
     * their values, but the four entity arrays and mediaEntities are reset to empty. Call it once
     * after a load, or after saveStatus has refilled the columns.
     */
    public final void restoreFields() {
        if (this.userJson != null) {
            this.user = BTTwitterUser.parseUser(this.userJson);
        }
        this.userJson = null;

        if (this.quotedStatusJson != null) {
            this.quotedStatus = BTStatus.fromJson(this.quotedStatusJson);
        }
        this.quotedStatusJson = null;

        if (this.retweetedStatusJson != null) {
            this.retweetedStatus = BTStatus.fromJson(this.retweetedStatusJson);
        }
        this.retweetedStatusJson = null;

        // The empty array is set first, so a missing or unparsable string still leaves a non-null,
        // empty result.
        this.urlEntities = new net.vvakame.util.jsonpullparser.util.JsonArray();
        if (this.urlEntitiesJson != null) {
            try {
                this.urlEntities = net.vvakame.util.jsonpullparser.util.JsonArray.fromString(this.urlEntitiesJson);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        }
        this.urlEntitiesJson = null;

        this.imgUrlEntities = new net.vvakame.util.jsonpullparser.util.JsonArray();
        if (this.imgUrlEntitiesJson != null) {
            try {
                this.imgUrlEntities = net.vvakame.util.jsonpullparser.util.JsonArray.fromString(this.imgUrlEntitiesJson);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
            }
        }
        this.imgUrlEntitiesJson = null;

        // An empty list is the fallback when no media JSON is present; otherwise the result is
        // whatever parseList returns.
        this.mediaEntities = new ArrayList<MediaEntity2>();
        if (this.mediaEntitiesJson != null) {
            this.mediaEntities = MediaEntity2.parseList(this.mediaEntitiesJson);
        }
        this.mediaEntitiesJson = null;

        this.userMentionEntities = new net.vvakame.util.jsonpullparser.util.JsonArray();
        if (this.userMentionEntitiesJson != null) {
            try {
                this.userMentionEntities = net.vvakame.util.jsonpullparser.util.JsonArray.fromString(this.userMentionEntitiesJson);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
            }
        }
        this.userMentionEntitiesJson = null;

        this.hashtagEntities = new net.vvakame.util.jsonpullparser.util.JsonArray();
        if (this.hashtagEntitiesJson != null) {
            try {
                this.hashtagEntities = net.vvakame.util.jsonpullparser.util.JsonArray.fromString(this.hashtagEntitiesJson);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        }
        this.hashtagEntitiesJson = null;

        if (this.geoJson != null) {
            try {
                this.geo = net.vvakame.util.jsonpullparser.util.JsonHash.fromString(this.geoJson);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
            }
        }
        this.geoJson = null;

        if (this.placeJson != null) {
            try {
                this.place = net.vvakame.util.jsonpullparser.util.JsonHash.fromString(this.placeJson);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
            }
        }
        this.placeJson = null;
    }

    /**
     * Parses userJson on first use and caches the result. Returns null only when neither form is
     * present, which getHomeTimeline relies on to spot empty rows.
     */
    public final BTTwitterUser getUser() {
        if (this.user != null) {
            return this.user;
        } else {
            if (this.user == null && this.userJson != null) {
                this.user = BTTwitterUser.parseUser(this.userJson);
            }
            return this.user;
        }
    }

    /**
     * Unlike the other getters, an empty cached array is not trusted. Example: cached size 0 and
     * urlEntitiesJson present leads to a re-parse. With no string, a new empty array replaces the
     * cache on each such call. If parsing throws, the previous value, possibly null, is returned.
     */
    public final net.vvakame.util.jsonpullparser.util.JsonArray getUrlEntities() {
        if (this.urlEntities != null && this.urlEntities.size() > 0) {
            return this.urlEntities;
        }
        if (this.urlEntitiesJson != null) {
            try {
                this.urlEntities = net.vvakame.util.jsonpullparser.util.JsonArray.fromString(this.urlEntitiesJson);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        } else {
            this.urlEntities = new net.vvakame.util.jsonpullparser.util.JsonArray();
        }
        return this.urlEntities;
    }

    /**
     * Any non-null cached array is returned as is, even an empty one. The string column is
     * consulted only while the field is still null.
     */
    public final net.vvakame.util.jsonpullparser.util.JsonArray getImgUrlEntities() {
        if (this.imgUrlEntities != null) {
            return this.imgUrlEntities;
        }
        if (this.imgUrlEntitiesJson != null) {
            try {
                this.imgUrlEntities = net.vvakame.util.jsonpullparser.util.JsonArray.fromString(this.imgUrlEntitiesJson);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        } else {
            this.imgUrlEntities = new net.vvakame.util.jsonpullparser.util.JsonArray();
        }
        return this.imgUrlEntities;
    }

    /**
     * Caches the parsed list, or a new empty list when there is no JSON, so later calls return the
     * same list object.
     */
    public final List<MediaEntity2> getMediaEntities() {
        if (this.mediaEntities != null) {
            return this.mediaEntities;
        }
        if (this.mediaEntitiesJson != null) {
            this.mediaEntities = MediaEntity2.parseList(this.mediaEntitiesJson);
        } else {
            this.mediaEntities = new ArrayList<MediaEntity2>();
        }
        return this.mediaEntities;
    }

    /**
     * Same lazy pattern as getImgUrlEntities. When parsing throws, the field stays null and null
     * is returned.
     */
    public final net.vvakame.util.jsonpullparser.util.JsonArray getUserMentionEntities() {
        if (this.userMentionEntities != null) {
            return this.userMentionEntities;
        }
        if (this.userMentionEntitiesJson != null) {
            try {
                this.userMentionEntities = net.vvakame.util.jsonpullparser.util.JsonArray.fromString(this.userMentionEntitiesJson);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        } else {
            this.userMentionEntities = new net.vvakame.util.jsonpullparser.util.JsonArray();
        }
        return this.userMentionEntities;
    }

    public final net.vvakame.util.jsonpullparser.util.JsonArray getHashtagEntities() {
        if (this.hashtagEntities != null) {
            return this.hashtagEntities;
        }
        if (this.hashtagEntitiesJson != null) {
            try {
                this.hashtagEntities = net.vvakame.util.jsonpullparser.util.JsonArray.fromString(this.hashtagEntitiesJson);
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        } else {
            this.hashtagEntities = new net.vvakame.util.jsonpullparser.util.JsonArray();
        }
        return this.hashtagEntities;
    }

    /**
     * Returns null when the row holds neither a parsed retweeted status nor its JSON.
     */
    public final BTStatus getRetweetedStatus() {
        if (this.retweetedStatus != null) {
            return this.retweetedStatus;
        } else {
            if (this.retweetedStatusJson != null) {
                this.retweetedStatus = BTStatus.fromJson(this.retweetedStatusJson);
            }
            return this.retweetedStatus;
        }
    }

    /**
     * Parses quotedStatusJson on first use and caches the result; returns null for statuses that
     * quote nothing.
     */
    public final BTStatus getQuotedStatus() {
        if (this.quotedStatus != null) {
            return this.quotedStatus;
        } else {
            if (this.quotedStatusJson != null) {
                this.quotedStatus = BTStatus.fromJson(this.quotedStatusJson);
            }
            return this.quotedStatus;
        }
    }

    /**
     * When parsing throws, the field stays null, so callers must handle a null place.
     */
    public final net.vvakame.util.jsonpullparser.util.JsonHash getPlace() {
        if (this.place != null) {
            return this.place;
        } else {
            if (this.placeJson != null) {
                try {
                    this.place = net.vvakame.util.jsonpullparser.util.JsonHash.fromString(this.placeJson);
                } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                    e.printStackTrace();
                }
            }
            return this.place;
        }
    }

    /**
     * Same as getPlace: null when there is no geo JSON or when it fails to parse.
     */
    public final net.vvakame.util.jsonpullparser.util.JsonHash getGeo() {
        if (this.geo != null) {
            return this.geo;
        } else {
            if (this.geoJson != null) {
                try {
                    this.geo = net.vvakame.util.jsonpullparser.util.JsonHash.fromString(this.geoJson);
                } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                    e.printStackTrace();
                }
            }
            return this.geo;
        }
    }

    /**
     * Reads the mediaEntities field directly rather than through getMediaEntities. On a freshly
     * queried row it therefore returns null until that getter or restoreFields has filled the
     * field.
     */
    public final String getVideoUrl() {
        if (this.mediaEntities != null && this.mediaEntities.size() != 0) {
            MediaEntity2 entity = this.mediaEntities.get(0);
            String mediaType = entity.type;
            // Only the first media entity decides. Any other type, such as a photo, falls through
            // and returns null.
            if (mediaType.equals("animated_gif") || mediaType.equals("video")) {
                net.vvakame.util.jsonpullparser.util.JsonArray array = entity.variants;

                String url = null;
                // For animated_gif, the url of the first variant is taken without looking at its
                // bitrate.
                if (mediaType.equals("animated_gif")) {
                    url = array.getJsonHashOrNull(0).getStringOrNull("url");
                } else {
                    String url320 = null;
                    String url832 = null;
                    String url1280 = null;
                    // For video, only video/mp4 variants whose bitrate is exactly 320000, 832000
                    // or 1280000 are recorded; the last matching variant for each bitrate wins.
                    for (int i = 0; i < array.size(); i++) {
                        net.vvakame.util.jsonpullparser.util.JsonHash obj = array.getJsonHashOrNull(i);
                        long bitrate = obj.getLongOrNull("bitrate");
                        String contentType = obj.getStringOrNull("contentType");
                        if (contentType.equals("video/mp4")) {
                            if (bitrate == 320000) {
                                url320 = obj.getStringOrNull("url");
                            } else if (bitrate == 832000) {
                                url832 = obj.getStringOrNull("url");
                            } else if (bitrate == 1280000) {
                                url1280 = obj.getStringOrNull("url");
                            }
                        }
                    }
                    // Prefers 832000, then 320000. Example: variants at 320000 and 1280000 give
                    // the 320000 url; with only a 1280000 variant the result is null.
                    if (url832 != null) {
                        url = url832;
                    } else {
                        url = url320;
                    }
                }
                return url;
            }
        }
        return null;
    }

    // JSON
    public final String toJson() {
        // Serializes through StatusJson. Returns null if writing throws an IOException, and
        // saveStatus then stores that null in the parent's column.
        String json = null;
        try {
            StringWriter stringWriter = new StringWriter();
            StatusJson.writeStatus(stringWriter, this);
            json = stringWriter.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static BTStatus fromJson(String json) {
        // Starts from a blank status, so a parse exception returns an empty BTStatus instead of
        // propagating. Otherwise the result is whatever StatusJson.parseStatus returns.
        BTStatus status = new BTStatus();
        try {
            net.vvakame.util.jsonpullparser.JsonPullParser parser = net.vvakame.util.jsonpullparser.JsonPullParser.newParser(json);
            status = StatusJson.parseStatus(parser, null);
        } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
            e.printStackTrace();
        }
        return status;
    }

    // Query
    public static From selectQuery() {
        // Starting point for every read below; callers chain where, orderBy and limit onto it.
        return new Select().from(BTStatus.class);
    }

    public static From deleteQuery() {
        return new Delete().from(BTStatus.class);
    }

    public static From newDelete() {
        // Another name for deleteQuery, returning the same kind of unconditioned delete.
        return deleteQuery();
    }

    // Home TimeLine
    public static List<BTStatus> getHomeTimeline() {
        // Reads every tlType 1 row, whatever its ownerId, newest first. Calling getUser also
        // parses and caches the user of each row it reaches.
        List<BTStatus> list = selectQuery()
                .where("tlType = ?", 1)
                .orderBy("statusId DESC").execute();
        for (int i = 0; i < list.size(); i++) {
            BTStatus status = list.get(i);
            // 内容のないステータスを除外
            if (status.viewType == 0 && status.createdAt == null && status.getUser() == null) {
                list.remove(i);
                // Stepping back one index makes the loop re-check the element that shifted into
                // position i after the removal.
                i--;
            }
        }
        return list;
    }
    public static boolean existsInHomeTimeline(long statusId) {
        // Checks tlType and statusId only, so a row saved under any owner counts.
        return selectQuery()
                .where("tlType = ? and statusId = ?", 1, statusId)
                .count() > 0;
    }
    public static void deleteHomeTimeline() {
        deleteQuery()
                .where("tlType = ?", 1)
                .execute();
    }
    /**
     * Keeps the 200 newest home rows across all owners. It reads up to 200 ids in descending order
     * and deletes rows with a smaller id than the last one. Example: 250 rows leave the 200
     * newest. With 200 rows or fewer, the cutoff is the oldest row, so nothing is deleted.
     */
    public static void trimHomeTimeline() {
        List<BTStatus> status = selectQuery()
                .where("tlType = ?", 1)
                .orderBy("statusId DESC")
                .limit(200)
                .execute();
        if (status.size() == 0) {
            return;
        }
        long deleteStatusId = status.get(status.size() - 1).statusId;
        deleteQuery()
                .where("tlType = ? and statusId < ?", 1, deleteStatusId)
                .execute();
    }

    // User Twitter Id TimeLine
    public static long getLatestOwnerStatusId(long userId) {
        // Counts first and returns 0 when the owner has no home rows. Otherwise it returns the
        // largest statusId, for example 0 for an empty timeline and 987 when that is the newest
        // id.
        if (selectQuery().where("tlType = ? and ownerId = ?", 1, userId).count() == 0) {
            return 0;
        } else {
            BTStatus status = selectQuery()
                    .where("tlType = ? and ownerId = ?", 1, userId)
                    .orderBy("statusId DESC")
                    .limit(1)
                    .executeSingle();
            if (status == null) {
                return 0;
            }
            return status.statusId;
        }
    }

    // User Timeline
    public static List<BTStatus> getUserTimeline(long userId) {
        // Reads user timeline rows (tlType 2) for one owner, newest first. Unlike getHomeTimeline,
        // it does not filter out empty rows.
        return selectQuery()
                .where("tlType = ? and ownerId = ?", 2, userId)
                .orderBy("statusId DESC").execute();
    }
    public static void trimUserTimeline(long userId) {
        // Keeps the 100 newest rows of this user's timeline, using the same cutoff rule as
        // trimHomeTimeline. Other users' rows are never touched.
        List<BTStatus> status = selectQuery()
                .where("ownerId = ? and tlType = ?", userId, 2)
                .orderBy("statusId DESC")
                .limit(100)
                .execute();
        if (status.size() == 0) {
            return;
        }
        long deleteStatusId = status.get(status.size() - 1).statusId;
        deleteQuery()
                .where("ownerId = ? and tlType = ? and statusId < ?", userId, 2, deleteStatusId)
                .execute();
    }
    public static void deleteUserTimeline(long userId) {
        deleteQuery()
                .where("tlType = ? and ownerId = ?", 2, userId)
                .execute();
    }
    private static int countUserTimeline(long userId) {
        // Used only by getLatestUserStatusId, so that it can return 0 without running the ordered
        // query.
        return selectQuery()
                .where("tlType = ? and ownerId = ?", 2, userId)
                .count();
    }
    public static long getLatestUserStatusId(long userId) {
        // Returns 0 when the user timeline is empty, and otherwise the largest stored statusId for
        // that owner.
        if (countUserTimeline(userId) == 0) {
            return 0;
        } else {
            BTStatus status = selectQuery()
                    .where("tlType = ? and ownerId = ?", 2, userId)
                    .orderBy("statusId DESC")
                    .limit(1)
                    .executeSingle();
            if (status == null) {
                return 0;
            }
            return status.statusId;
        }
    }

    // List TimeLine
    public static void trimListTimeline(long listOwnerId, String listSlug) {
        // A list timeline is identified by owner id and slug together. Trimming keeps the 100
        // newest rows of that pair.
        List<BTStatus> status = selectQuery()
                .where("tlType = ? and tlListOwnerId = ? and tlListSlug = ?", 5, listOwnerId, listSlug)
                .orderBy("statusId DESC")
                .limit(100)
                .execute();
        if (status.size() == 0) {
            return;
        }
        long deleteStatusId = status.get(status.size() - 1).statusId;
        deleteQuery()
                .where("tlType = ? and tlListOwnerId = ? and tlListSlug = ? and statusId < ?",
                        5, listOwnerId, listSlug, deleteStatusId)
                .execute();
    }

    // Favorites TimeLine
    public static void trimFavoritesTimeline(long userId) {
        // Favorites rows are keyed by tlUserId, not ownerId. Trimming keeps the 100 newest for
        // that user.
        List<BTStatus> status = selectQuery()
                .where("tlType = ? and tlUserId = ?", 6, userId)
                .orderBy("statusId DESC")
                .limit(100)
                .execute();
        if (status.size() == 0) {
            return;
        }
        long deleteStatusId = status.get(status.size() - 1).statusId;
        deleteQuery()
                .where("tlType = ? and tlUserId = ? and statusId < ?", 6, userId, deleteStatusId)
                .execute();
    }

    // Mentions TimeLine
    public static void trimMentionsTimeline(long userId) {
        // Keeps the 100 newest tlType 3 rows for the given tlUserId, with the same cutoff rule as
        // the other trims.
        List<BTStatus> status = selectQuery()
                .where("tlType = ? and tlUserId = ?", 3, userId)
                .orderBy("statusId DESC")
                .limit(100)
                .execute();
        if (status.size() == 0) {
            return;
        }
        long deleteStatusId = status.get(status.size() - 1).statusId;
        deleteQuery()
                .where("tlType = ? and tlUserId = ? and statusId < ?", 3, userId, deleteStatusId)
                .execute();
    }

    // Mention rows are stored with tlType 2 and the account as ownerId, as getUserTimeline reads.
    public static List<BTStatus> getMentionsTimeline(long userId) {
        return getUserTimeline(userId);
    }

    // Search TimeLine
    public static void trimSearchTimeline(String word) {
        // Only search rows with tlSearchType 10 and exactly this word are trimmed, keeping the 100
        // newest.
        List<BTStatus> status = selectQuery()
                .where("tlType = ? and tlSearchType = ? and tlSearchWord = ?",
                        7, 10, word)
                .orderBy("statusId DESC")
                .limit(100)
                .execute();
        if (status.size() == 0) {
            return;
        }
        long deleteStatusId = status.get(status.size() - 1).statusId;
        deleteQuery()
                .where("tlType = ? and tlSearchType = ? and tlSearchWord = ? and statusId < ?",
                        7, 10, word, deleteStatusId)
                .execute();
    }

    // Data Helper
    public static void recordTweetAttempt(Context context, long userId) {
        // Counts tweets per account in a fixed 60-second window that starts at the first attempt.
        // Example: first attempt at t=1000 stores time 1000 and count 1; t=1030 gives count 2; at
        // t=1061, 61 > 60, so the count restarts and 1061 becomes the new window start with count
        // 1.
        KVStorage prefs = AppPrefs.getPackageStorage(context);
        String lastTimeKey = String.valueOf(userId) + "_limit_tweet_time";
        String tweetCountKey = String.valueOf(userId) + "_limit_tweet_count";
        // Current time in whole seconds, converted to int through a string.
        int nowTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000));
        int lastTime = prefs.getInt(lastTimeKey);
        int tweetCount = prefs.getInt(tweetCountKey);
        if (nowTime - lastTime > 60) {
            tweetCount = 0;
        }
        if (tweetCount == 0) {
            // The window start is written only when the count restarts, so later attempts never
            // push the window forward.
            prefs.saveInt(lastTimeKey, nowTime);
        }
        tweetCount++;
        prefs.saveInt(tweetCountKey, tweetCount);
    }

    public static boolean isTweetLimited(Context context, long userId) {
        // Reports a limit when the window is still open, at most 60 seconds old, and holds 12 or
        // more attempts. Example: 12 attempts since t=1000 give true at t=1050 but false at
        // t=1061, even though the stored count is still 12.
        KVStorage prefs = AppPrefs.getPackageStorage(context);
        String lastTimeKey = String.valueOf(userId) + "_limit_tweet_time";
        String tweetCountKey = String.valueOf(userId) + "_limit_tweet_count";
        int lastTime = prefs.getInt(lastTimeKey);
        int tweetCount = prefs.getInt(tweetCountKey);
        int nowTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000));
        if (nowTime - lastTime > 60) {
            return false;
        }
        if (tweetCount >= 12) {
            return true;
        }
        return false;
    }

    public static void recordRetweet(Context context) {
        // The same fixed-window counter as recordTweetAttempt, but 90 seconds long. Its keys carry
        // no user id, so all accounts share one retweet counter.
        KVStorage preferences = AppPrefs.getPackageStorage(context);
        int nowTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000));
        int lastTime = preferences.getInt("_limit_rt_time");
        int rtCount = preferences.getInt("_limit_rt_count");
        if (nowTime - lastTime > 90) {
            rtCount = 0;
        }
        if (rtCount == 0) {
            preferences.saveInt("_limit_rt_time", nowTime);
        }
        rtCount++;
        preferences.saveInt("_limit_rt_count", rtCount);
    }

    public static boolean isRetweetLimited(Context context) {
        KVStorage preferences = AppPrefs.getPackageStorage(context);
        int lastTime = preferences.getInt("_limit_rt_time");
        int rtCount = preferences.getInt("_limit_rt_count");
        int nowTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000));
        // The 90-second window must match recordRetweet, or a check could see a count that record
        // would already have reset.
        if (nowTime - lastTime > 90) {
            return false;
        }
        // Example: 10 retweets recorded within 90 seconds of the window start give true until more
        // than 90 seconds have passed.
        if (rtCount >= 10) {
            return true;
        }
        return false;
    }

    public static void recordFavorite(Context context) {
        // Favorite counter with a 90-second window shared across accounts, kept under separate
        // keys from the retweet counter.
        KVStorage preferences = AppPrefs.getPackageStorage(context);
        int nowTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000));
        int lastTime = preferences.getInt("_limit_fav_time");
        int favCount = preferences.getInt("_limit_fav_count");
        if (nowTime - lastTime > 90) {
            favCount = 0;
        }
        if (favCount == 0) {
            preferences.saveInt("_limit_fav_time", nowTime);
        }
        favCount++;
        preferences.saveInt("_limit_fav_count", favCount);
    }

    public static boolean isFavoriteLimited(Context context) {
        KVStorage preferences = AppPrefs.getPackageStorage(context);
        int lastTime = preferences.getInt("_limit_fav_time");
        int favCount = preferences.getInt("_limit_fav_count");
        int nowTime = Integer.valueOf(String.valueOf(System.currentTimeMillis() / 1000));
        // Ten or more favorites inside the open window report a limit; an expired window always
        // reports none.
        if (nowTime - lastTime > 90) {
            return false;
        }
        if (favCount >= 10) {
            return true;
        }
        return false;
    }

    public static boolean isFilteredStatus(Context context, long userId, BTStatus status) {
        // Tests run in order and stop at the first hit. For retweets, the no-retweet list is
        // checked against the retweeter, and the remaining tests judge the original author and
        // text. Then come mute, block, muted words against the text, and muted client names
        // against the outer status's source. The status needs a user and non-null text.
        long checkUserId = status.getUser().getUserId();
        String checkText = status.text.toLowerCase();
        if (status.isRetweet) {
            if (BTNoRtIds.isNoRt(userId, checkUserId)) {
                return true;
            }
            checkUserId = status.getRetweetedStatus().getUser().getUserId();
            checkText = status.getRetweetedStatus().text.toLowerCase();
        }
        if (BTMuteIds.isMuted(userId, checkUserId)) {
            return true;
        }
        if (BTBlockIds.isBlocked(userId, checkUserId)) {
            return true;
        }
        for (MuteWord word : MuteWord.load(context, 1)) {
            // Pattern.quote turns the lowercased word into a literal, so this is a
            // case-insensitive substring test. Example: the word "C++" matches text containing
            // "c++".
            Pattern pattern = Pattern.compile(Pattern.quote(word.word.toLowerCase()));
            Matcher result = pattern.matcher(checkText);
            if (result.find()) {
                return true;
            }
        }
        for (MuteWord word : MuteWord.load(context, 2)) {
            // The client name is passed through AppUtils.fromHtmlText before being lowercased and
            // searched for as a literal substring of the lowercased source.
            CharSequence str = AppUtils.fromHtmlText(word.clientName);
            Pattern pattern = Pattern.compile(Pattern.quote(str.toString().toLowerCase()));
            Matcher result = pattern.matcher(status.source.toLowerCase());
            if (result.find()) {
                return true;
            }
        }
        return false;
    }

    public static void saveTweetInputText(Context context, String text) {
        // Overwrites the single saved draft; there is one draft slot in package storage, not one
        // per account.
        KVStorage prefs = AppPrefs.getPackageStorage(context);
        prefs.saveString("main_tab_tweet_input_text", text);
    }

    public static String getTweetInputText(Context context) {
        KVStorage prefs = AppPrefs.getPackageStorage(context);
        String value = prefs.getString("main_tab_tweet_input_text");
        // Returns "" instead of null when no draft has been saved.
        return value == null ? "" : value;
    }

    public static void addHashtags(Context context, String text) {
        // New tags go to the front in extraction order; tags already stored keep their position.
        // Example: stored [a, b] and text with c then d give [d, c, a, b]. saveHashtags then keeps
        // at most 10.
        ArrayList<String> hashtags = getHashtags(context);
        List<String> addTags = new com.twitter.Extractor().extractHashtags(text);
        for (int i = 0; i < addTags.size(); i++) {
            String tag = addTags.get(i);
            if (!hashtags.contains(tag)) {
                hashtags.add(0, tag);
            }
        }
        saveHashtags(context, hashtags);
    }
    public static void saveHashtags(Context context, ArrayList<String> hashtags) {
        // Only the first 10 entries are kept, so the tags added most recently by addHashtags
        // survive and the oldest are dropped.
        if (hashtags.size() > 10) {
            ArrayList<String> newHashtags = new ArrayList<String>();
            for (int i = 0; i < 10; i++) {
                newHashtags.add(hashtags.get(i));
            }
            hashtags = newHashtags;
        }
        Gson gson = new Gson();
        String json = gson.toJson(hashtags);
        KVStorage prefs = AppPrefs.getPackageStorage(context);
        prefs.saveString("tweet_hashtags", json);
    }
    public static ArrayList<String> getHashtags(Context context) {
        // Starts empty, so with nothing stored an empty list is returned; otherwise Gson decodes
        // the stored array.
        ArrayList<String> hashtags = new ArrayList<String>();
        KVStorage prefs = AppPrefs.getPackageStorage(context);
        String json = prefs.getString("tweet_hashtags");
        if (json != null) {
            Type type = new TypeToken<ArrayList<String>>(){}.getType();
            Gson gson = new Gson();
            hashtags = gson.fromJson(json, type);
        }
        return hashtags;
    }

    // ViewType
    public static BTStatus createWithId(long statusId) {
        // Builds a viewType 1 placeholder row that carries only a statusId. It fills every notNull
        // column with "" or the current date so that it can be saved. Its tlType stays at the
        // default 1, and getHomeTimeline keeps it because viewType is not 0.
        BTStatus status = new BTStatus();
        status.statusId = statusId;
        status.viewType = 1;
        status.text = "";
        status.source = "";
        status.createdAt = new Date();
        status.userJson = "";
        return status;
    }

    public static void saveLastVisibleStatusId(Context context, long id) {
        // Stores one status id for the whole package. getLastVisibleStatusId reads it back under
        // the same key.
        KVStorage prefs = AppPrefs.getPackageStorage(context);
        prefs.saveLong("home_last_view_first_visible_status_id", id);
    }
    public static long getLastVisibleStatusId(Context context) {
        KVStorage prefs = AppPrefs.getPackageStorage(context);
        return prefs.getLong("home_last_view_first_visible_status_id");
    }

    public static void saveLastVisiblePosition(Context context, int position) {
        // Stored next to the status id under its own key, as an int.
        KVStorage prefs = AppPrefs.getPackageStorage(context);
        prefs.saveInt("home_last_view_first_visible_position", position);
    }
    public static int getLastVisiblePosition(Context context) {
        KVStorage prefs = AppPrefs.getPackageStorage(context);
        return prefs.getInt("home_last_view_first_visible_position");
    }
}
