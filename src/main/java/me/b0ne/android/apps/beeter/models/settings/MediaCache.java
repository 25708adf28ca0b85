/*
 * Process-wide static caches for media thumbnails, plus the page fetch that starts resolving a
 * video link. urlCache is created by init with room for 200 entries and must exist before
 * VideoPageCallback stores into it. The Instagram cache is created on the first getInstagramCache
 * call with room for 100. flickrCache is a copy of urlCache, made by loadFlickrCache.
 */
package me.b0ne.android.apps.beeter.models.settings;

import android.support.v4.util.LruCache;

import java.util.Map;

import me.b0ne.android.apps.beeter.models.HttpHelper;

/**
 * Media URLs resolved from outside services, kept while the process lives. urlCache maps a Vine,
 * Instagram or Flickr link to its thumbnail (Flickr ones end in _z.jpg); the Instagram cache maps a
 * post page to its full image. The thumbnail callbacks of this package resolve and fill them.
 */
public final class MediaCache {

    public static LruCache<String, String> urlCache;
    public static Map<String, String> flickrCache;
    private static LruCache<String, String> instagramCache;

    public static void init() {
        // A second call keeps the existing cache and its entries. Once 200 entries are held, the
        // least recently used one is evicted.
        if (urlCache == null) urlCache = new LruCache<>(200);
    }

    /**
     * Fetches the video page; the callback finds the thumbnail in it.
     */
    public static void loadThumbnail(String pageUrl, HttpHelper.ResponseCallback callback) {
        // The callback, such as VideoPageCallback, receives the page body as a String or the
        // failed response.
        HttpHelper.get(pageUrl, callback);
    }

    public static LruCache<String, String> getInstagramCache() {
        if (instagramCache == null) instagramCache = new LruCache<>(100);
        return instagramCache;
    }

    /**
     * Takes the thumbnails resolved so far; Flickr links resolved later are not in it.
     */
    public static void loadFlickrCache() {
        init();
        flickrCache = urlCache.snapshot();
    }

    /**
     * The value is the Authorization header that direct message media must be fetched with.
     */
    public static String getAuthorization(String url) {
        return me.b0ne.android.apps.beeter.models.auth.DmMediaAuthorization.getAuthorization(url);
    }
}
