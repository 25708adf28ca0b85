/*
 * Classifies links from tweet text by host and path, and opens Vine, Instagram and Flickr links in
 * ViewMediaActivity. It also rewrites several photo-sharing page links to direct image URLs, and
 * keeps temporary content URIs in the app's key-value temp storage under prefixed keys. The checks
 * use find(), so a match may sit anywhere in the string.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.b0ne.android.apps.beeter.activities.ViewMediaActivity;
import me.b0ne.android.orcommon.KVStorage;

public final class MediaUrlUtils {
    public static boolean isImageUrl(String url) {
        Pattern imagePtn = Pattern.compile("https?://.+\\.(jpg|JPG|png|PNG|jpeg)");
        Matcher imageMatcher = imagePtn.matcher(url);
        return imageMatcher.find();
    }

    /**
     * Accepts a vine.co/v/ prefix without a scheme, or the http(s) form anywhere in the text.
     */
    public static boolean isVineUrl(String url) {
        boolean result = url.startsWith("vine.co/v/");
        if (!result) {
            Pattern vinePtn = Pattern.compile("https?://vine\\.co/v/");
            Matcher vineMatcher = vinePtn.matcher(url);
            result = vineMatcher.find();
        }

        return result;
    }

    public static boolean isInstagramUrl(String url) {
        boolean isImageUrl = url.startsWith("instagram.com/p/");
        if (!isImageUrl) {
            Pattern instagramPtn = Pattern.compile("instagram\\.com/p/");
            Matcher instagramMatcher = instagramPtn.matcher(url);
            isImageUrl = instagramMatcher.find();
        }
        return isImageUrl;
    }

    public static boolean isFlickrUrl(String url) {
        boolean result = url.startsWith("flic.kr/p/");
        if (!result) {
            Pattern flickrPtn = Pattern.compile("https?://flic\\.kr/p/(.*)");
            Matcher flickrMatcher = flickrPtn.matcher(url);
            if (flickrMatcher.find() && flickrMatcher.group(1) != null && flickrMatcher.group(1).length() > 0) {
                result = true;
            }
        }
        return result;
    }

    public static String extractFlickrId(String url) {
        // Returns everything after /p/, query included: "flic.kr/p/abc?x=1" gives "abc?x=1".
        // Returns the empty string when there is no match.
        Pattern flickrPtn = Pattern.compile("flic\\.kr/p/(.*)");
        Matcher flickrMatcher = flickrPtn.matcher(url);
        return flickrMatcher.find() ? flickrMatcher.group(1) : "";
    }

    /**
     * Vine is checked first; false tells the caller this method did not open the URL.
     */
    public static boolean openMedia(Context context, String url) {
        boolean result = false;
        if (isVineUrl(url)) {
            ViewMediaActivity.startVineVideo(context, url);
            result = true;
        } else if (isInstagramUrl(url) || isFlickrUrl(url)) {
            ViewMediaActivity.startWithImageUrl(context, url);
            result = true;
        }

        return result;
    }

    public static String resolveImageUrl(String url) {
        String originalUrl = null;

        Pattern twitpicPtn = Pattern.compile("twitpic\\.com/(.+)");
        Matcher twitpicMatcher = twitpicPtn.matcher(url);
        if (twitpicMatcher.find()) {
            originalUrl = "https://twitpic.com/show/large/" + twitpicMatcher.group(1);
        } else {
            Pattern movapicPtn = Pattern.compile("movapic\\.com/pic/(.+)");
            Matcher movapicMatcher = movapicPtn.matcher(url);
            if (movapicMatcher.find()) {
                originalUrl = "http://image.movapic.com/pic/m_" + movapicMatcher.group(1) + ".jpeg";
            } else {
                Pattern twiplePtn = Pattern.compile("p\\.twipple\\.jp/(.+)");
                Matcher twipleMatcher = twiplePtn.matcher(url);

                if (twipleMatcher.find()) {
                    originalUrl = "http://p.twpl.jp/show/large/" + twipleMatcher.group(1);
                } else {
                    Pattern imglyPtn = Pattern.compile("img\\.ly/(.+)");
                    Matcher imglyMatcher = imglyPtn.matcher(url);
                    if (imglyMatcher.find()) {
                        originalUrl = "http://img.ly/show/full/" + imglyMatcher.group(1);
                    }
                }
            }
        }
        return originalUrl;
    }

    public static String generateTempImageName() {
        // The name comes from a millisecond timestamp, so two calls in the same millisecond give
        // the same name.
        return "img_" + String.valueOf(System.currentTimeMillis());
    }

    public static void saveTempUri(Context context, String tag, Uri uri) {
        KVStorage tempStorage = AppPrefs.getTempStorage(context);
        tempStorage.saveString("beeter_temp_uri_" + tag, uri.toString());
    }

    public static void clearTempUri(Context context, String tag) {
        KVStorage tempStorage = AppPrefs.getTempStorage(context);
        // Removes both the bare tag key and the prefixed key that saveTempUri writes.
        tempStorage.remove(tag);
        tempStorage.remove("beeter_temp_uri_" + tag);
    }
}
