/*
 * Holds one media item of a status and can be built from twitter4j's MediaEntity or from this
 * app's stored JSON. The constructor copies the API values and derives the sized URLs, while
 * parseList and toJsonList hand the JSON side to MediaEntityJsonMapper. The thumbnail and small
 * URLs are built on demand from the stored base URLs rather than kept as fields.
 */
package me.b0ne.android.apps.beeter.models;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import twitter4j.MediaEntity;

/**
 * One photo, video or animated_gif of a status. The sized image URLs add Twitter's size suffix to
 * the https media URL, e.g. ".../abc.jpg:large". variants holds the video files as
 * {"bitrate", "contentType", "url"} hashes, and is empty for a photo.
 */
public class MediaEntity2 {
    public String url;
    public String expandedUrl;
    public String displayUrl;
    public String mediaUrl;
    public String mediaUrlHttps;
    public String largeMediaUrl;
    public String mediumMediaUrl;
    public String type;
    public net.vvakame.util.jsonpullparser.util.JsonArray variants;

    public MediaEntity2() {
    }

    public MediaEntity2(MediaEntity entity) {
        this.url = entity.getURL();
        this.expandedUrl = entity.getExpandedURL();
        this.displayUrl = entity.getDisplayURL();
        this.mediaUrl = entity.getMediaURL();
        this.mediaUrlHttps = entity.getMediaURLHttps();
        // Derived once, at construction. Objects read from JSON get these two from the stored
        // large_media_url and medium_media_url keys instead.
        this.largeMediaUrl = this.mediaUrlHttps + ":large";
        this.mediumMediaUrl = this.mediaUrlHttps + ":medium";
        this.type = entity.getType();
        this.variants = new net.vvakame.util.jsonpullparser.util.JsonArray();
        // Variants keep the order twitter4j returns them in, and bitrate is stored as the number
        // it reports; nothing here sorts or picks a variant.
        for (MediaEntity.Variant variant : entity.getVideoVariants()) {
            net.vvakame.util.jsonpullparser.util.JsonHash hash = new net.vvakame.util.jsonpullparser.util.JsonHash();
            hash.put("bitrate", variant.getBitrate());
            hash.put("contentType", variant.getContentType());
            hash.put("url", variant.getUrl());
            this.variants.add(hash);
        }
    }

    /**
     * The 150x150 cropped image.
     */
    public final String getThumbnailUrl() {
        // Example: mediaUrlHttps ".../abc.jpg" gives ".../abc.jpg:thumb"; only the suffix differs
        // from the large and medium URLs.
        return this.mediaUrlHttps + ":thumb";
    }

    /**
     * The small image over plain http, for the older devices the callers pick it for.
     */
    public final String getCompatMediaUrl() {
        return this.mediaUrl + ":small";
    }

    /**
     * Never returns null: a null or unreadable input gives an empty list.
     */
    public static List<MediaEntity2> parseList(String json) {
        List<MediaEntity2> list = null;
        if (json != null) {
            try {
                list = MediaEntityJsonMapper.toList(net.vvakame.util.jsonpullparser.util.JsonArray.fromString(json));
            } catch (IOException | net.vvakame.util.jsonpullparser.JsonFormatException e) {
                e.printStackTrace();
            }
        }
        // toList returns null for a null array, and a parse failure also leaves list null; both
        // cases become a new empty list here.
        return list == null ? new ArrayList<MediaEntity2>() : list;
    }

    public static List<MediaEntity2> fromJson(String json) {
        return parseList(json);
    }

    /**
     * Writes through MediaEntityJsonMapper.writeList into a StringWriter, so a null list comes out
     * as the text null.
     */
    public static String toJsonList(List<MediaEntity2> list) {
        StringWriter writer = new StringWriter();
        try {
            MediaEntityJsonMapper.writeList(writer, list);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    public static String toJson(List<MediaEntity2> list) {
        return toJsonList(list);
    }
}
