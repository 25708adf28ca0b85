/*
 * Gathers static helpers for signed-in sessions and tweet text. The session helpers read the SDK
 * session manager to find sessions, pick which users to display and build twitter4j clients from a
 * token pair. The text helpers take a status or user bio with its URL entities and swap short
 * links for display URLs. formatStatusText then produces a string with underline and line-break
 * tags, while linkifyStatus and linkifyUserBio produce a SpannableString whose ClickableSpans open
 * links, searches and profiles. getRemainingCharacters scores a draft using TwitterConfiguration's
 * short URL lengths, and parseStatusId, which several helpers share, pulls a status id out of a
 * link.
 */
package me.b0ne.android.apps.beeter.models;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.SearchActivity;
import me.b0ne.android.apps.beeter.activities.SimpleWebViewActivity;
import me.b0ne.android.apps.beeter.activities.UserProfileActivity;
import me.b0ne.android.apps.beeter.activities.ViewMediaActivity;
import me.b0ne.android.apps.beeter.models.config.AdConfig;
import me.b0ne.android.orcommon.Utils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public final class TwitterHelper {

    public static TwitterSession getActiveSession() {
        return com.twitter.sdk.android.Twitter.getSessionManager().getActiveSession();
    }

    public static TwitterSession getSessionById(final long userId) {
        return com.twitter.sdk.android.Twitter.getSessionManager().getSession(userId);
    }

    /**
     * Scans every session and returns the first whose token and secret both equal the arguments;
     * TextUtils.equals treats two nulls as equal. Resetting session to null after each mismatch
     * makes the result null when nothing matches, including when the map is empty.
     */
    public static TwitterSession findSessionByToken(String token, String tokenSecret) {
        TwitterSession session = null;
        Map<Long, TwitterSession> sessionMap = com.twitter.sdk.android.Twitter.getSessionManager().getSessionMap();
        for(Map.Entry<Long, TwitterSession> entry: sessionMap.entrySet()) {
            session = entry.getValue();

            if(TextUtils.equals(token, session.getAuthToken().token) &&
                    TextUtils.equals(tokenSecret, session.getAuthToken().secret))
                break;

            session = null;
        }

        return session;
    }

    /**
     * Loads one user per session, in map iteration order. When the count exceeds
     * getMaxDisplayedUsers, the list starts with the active user and then takes others until the
     * limit is reached: 7 sessions with a limit of 5 give the active user plus the first 4 others.
     * At or under the limit, every session user is returned and the active user is not moved to
     * the front.
     */
    public static ArrayList<BTTwitterUser> getDisplayUsers(final Context context) {
        ArrayList<BTTwitterUser> sessionUsers = new ArrayList<>();

        Map<Long, TwitterSession> sessionMap = com.twitter.sdk.android.Twitter.getSessionManager().getSessionMap();
        for(Map.Entry<Long, TwitterSession> entry: sessionMap.entrySet()) {
            BTTwitterUser user = BTTwitterUser.loadUserById(context, entry.getKey());
            sessionUsers.add(user);
        }

        int maxUsers = getMaxDisplayedUsers(context);

        ArrayList<BTTwitterUser> displayUsers = new ArrayList<>();

        if(sessionUsers.size() > maxUsers) {
            // the active user always comes first, the others fill up to the limit
            long activeUserId = getActiveSession().getId();
            BTTwitterUser activeUser = BTTwitterUser.loadUserById(context, activeUserId);
            displayUsers.add(activeUser);

            for(int i = 0; i < sessionUsers.size(); i++) {
                BTTwitterUser user = sessionUsers.get(i);
                // Skipping the active id keeps the active user, already added first, from
                // appearing twice.
                if(user.getUserId() != activeUserId && displayUsers.size() < maxUsers)
                    displayUsers.add(user);
            }
            return displayUsers;
        }

        return sessionUsers;
    }

    /**
     * Counts by iterating the entries, which gives the map's size.
     */
    public static int countSessions() {
        int count = 0;
        Map<Long, TwitterSession> sessionMap = com.twitter.sdk.android.Twitter.getSessionManager().getSessionMap();
        for(Map.Entry<Long, TwitterSession> ignored : sessionMap.entrySet()) {
            count++;
        }
        return count;
    }

    /**
     * The limit is 10 when AdConfig.isBeeterS is set and 5 otherwise; AdConfig is loaded again on
     * every call.
     */
    public static int getMaxDisplayedUsers(final Context context){
        AdConfig adConfig = AdConfig.load(context);

        if(adConfig.isBeeterS)
            return 10;

        return 5;
    }

    public static Twitter createTwitter() {
        return new TwitterFactory(getActiveConfiguration()).getInstance();
    }

    public static Twitter createTwitterForToken(String token, String tokenSecret) {
        return new TwitterFactory(buildConfiguration(token, tokenSecret)).getInstance();
    }

    /**
     * Uses the active session's token pair; createTwitterForToken builds the same kind of
     * configuration from any given pair.
     */
    public static Configuration getActiveConfiguration() {
        TwitterSession session = getActiveSession();

        return buildConfiguration(session.getAuthToken().token,
                session.getAuthToken().secret);
    }

    /**
     * Every client pairs the consumer key and secret from BTTwitterApiKey with a per-user access
     * token. It also keeps raw JSON, includes entities and asks for extended tweet mode.
     */
    private static Configuration buildConfiguration(String token, String tokenSecret) {
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(BTTwitterApiKey.getConsumerKey("YOUR_CONSUMER_KEY"))
                .setOAuthConsumerSecret(BTTwitterApiKey.getConsumerSecret("YOUR_CONSUMER_SECRET"))
                .setOAuthAccessToken(token)
                .setOAuthAccessTokenSecret(tokenSecret)
                .setJSONStoreEnabled(true)
                .setIncludeEntitiesEnabled(true)
                .setTweetModeExtended(true);

        return builder.build();
    }

    /**
     * Produces text containing underline and line-break tags. Angle brackets are escaped before
     * any tags are added, so tags in the tweet text show literally while the tags added later stay
     * intact. URLs, hashtags and mentions are underlined. A link to the quoted status is dropped,
     * and so is the first media URL when previews are on.
     */
    public static String formatStatusText(Context context, BTStatus status) {
        com.twitter.Extractor extractor = new com.twitter.Extractor();

        String text = Utils.replaceAll(status.text, "<", "&lt;");
        text = Utils.replaceAll(text, ">", "&gt;");
        text = Utils.replaceAll(text, "\n", "<br />");

        net.vvakame.util.jsonpullparser.util.JsonArray urls = status.getUrlEntities();
        final BTStatus quotedStatus = status.getQuotedStatus();
        for(int i = 0; i < urls.size(); i++) {
            String url = urls.getJsonHashOrNull(i).getStringOrNull("url");
            net.vvakame.util.jsonpullparser.util.JsonHash urlEntity = (net.vvakame.util.jsonpullparser.util.JsonHash) urls.get(i);
            String displayUrl = urlEntity.getStringOrNull("displayUrl");
            // parseStatusId returns -1 for links that are not status links, so the statusId > 0
            // test sends those to the underline branch.
            long statusId = parseStatusId(urlEntity.getStringOrNull("expandedUrl"));

            // a link to the quoted status is dropped from the text
            if(statusId > 0 && quotedStatus != null && statusId == quotedStatus.statusId)
                text = text.replace(url, "");
            else {
                String linkUrl = "<u>" + displayUrl + "</u>";
                text = text.replace(url, linkUrl);
            }
        }

        List<String> hashTags = extractor.extractHashtags(text);
        for(int i = 0; i < hashTags.size(); i++) {
            String hashTag = hashTags.get(i);
            // Only whole tags not yet underlined are wrapped, so a longer tag that starts with this
            // one and a repeated tag are each wrapped once.
            String wholeTag = Pattern.quote(hashTag) + "(?![\\p{L}\\p{M}\\p{N}_])";
            text = text.replaceAll("(?<!<u>)#" + wholeTag, "<u>#" + hashTag + "</u>");
            text = text.replaceAll("＃" + wholeTag, "<u>#" + hashTag + "</u>");
        }

        List<String> mentionedScreenNames = extractor.extractMentionedScreennames(text);
        for(String screenName : mentionedScreenNames) {
            // String.replace wraps every occurrence of each @name in the text, not just the first.
            text = text.replace("@" + screenName, "<u>@" + screenName + "</u>");
        }

        List<MediaEntity2> mediaEntityList = status.getMediaEntities();
        if (mediaEntityList == null || mediaEntityList.size() == 0)
            mediaEntityList = status.getMediaEntities();

        if(mediaEntityList != null && mediaEntityList.size() > 0) {
            MediaEntity2 mediaEntity = mediaEntityList.get(0);
            String mediaUrl = mediaEntity.url;
            // With previews on (isNotPreviewImage false) the first media URL is removed; otherwise
            // it is replaced by its underlined display URL. Only the first media entity is
            // handled.
            if(!AppPrefs.isNotPreviewImage(context)) {
                text = text.replace(mediaUrl, "");
            }
            else {
                String displayUrl = mediaEntity.displayUrl;
                String linkUrl = "<u>" + displayUrl + "</u>";
                text = text.replace(mediaUrl, linkUrl);
            }
        }

        return text;
    }

    /**
     * Rebuilds the visible text the way formatStatusText does but without tags, and here the first
     * media URL is always removed. ClickableSpans are then attached for URLs, hashtags and
     * mentions. Every regex search runs on the final text, the same string given to
     * SpannableString, so match offsets line up with the spannable; editing text after it is
     * created would misplace the spans.
     */
    public static SpannableString linkifyStatus(final Context context, final BTStatus status) {
        String text = status.text;

        com.twitter.Extractor extractor = new com.twitter.Extractor();

        net.vvakame.util.jsonpullparser.util.JsonArray urls = status.getUrlEntities();
        final BTStatus quotedStatus = status.getQuotedStatus();
        for(int i = 0; i < urls.size(); i++) {
            String url = urls.getJsonHashOrNull(i).getStringOrNull("url");
            net.vvakame.util.jsonpullparser.util.JsonHash urlEntity = (net.vvakame.util.jsonpullparser.util.JsonHash) urls.get(i);
            String displayUrl = urlEntity.getStringOrNull("displayUrl");
            long statusId = parseStatusId(urlEntity.getStringOrNull("expandedUrl"));

            if(statusId > 0 && quotedStatus != null && statusId == quotedStatus.statusId)
                text = text.replace(url, "");
            else {
                text = text.replace(url, displayUrl);
            }
        }

        List<MediaEntity2> mediaEntityList = status.getMediaEntities();
        if (mediaEntityList == null || mediaEntityList.size() == 0)
            mediaEntityList = status.getMediaEntities();

        if(mediaEntityList != null && mediaEntityList.size() > 0) {
            MediaEntity2 mediaEntity = mediaEntityList.get(0);
            String mediaUrl = mediaEntity.url;
            text = text.replace(mediaUrl, "");
        }


        SpannableString spannableString = new SpannableString(text);

        int start = 0;
        int end = 0;
        for(int i = 0; i < urls.size(); i++) {
            final net.vvakame.util.jsonpullparser.util.JsonHash urlEntity = urls.getJsonHashOrNull(i);
            String displayUrl = urlEntity.getStringOrNull("displayUrl");
            final String expandedUrl = urlEntity.getStringOrNull("expandedUrl");
            // Pattern.quote makes dots and other symbols in the display URL match literally. Only
            // the first match gets the span; a URL dropped from the text gets none.
            Pattern urlPattern = Pattern.compile(Pattern.quote(displayUrl));
            Matcher matcher = urlPattern.matcher(text);
            if(!matcher.find())
                continue;
            start = matcher.start();
            end = matcher.end();

            // The click tries handlers in order. MediaUrlUtils.openMedia goes first, then image
            // URLs open in ViewMediaActivity. Any other link is added to BTWebHistory and then
            // opened by preference: the external browser, custom tabs through a broadcast, or else
            // the in-app web view. Only non-media links reach the history.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if(MediaUrlUtils.openMedia(context, expandedUrl))
                        return;

                    if(MediaUrlUtils.isImageUrl(expandedUrl) || MediaUrlUtils.resolveImageUrl(expandedUrl) != null) {
                        ViewMediaActivity.startWithImageUrl(context, expandedUrl);
                        return;
                    }

                    BTWebHistory.addToHistory("", expandedUrl, status);

                    if(AppPrefs.isLinkExternal(context)) {
                        Utils.gotoWeb(context, expandedUrl);
                        return;
                    }

                    if(AppPrefs.isUseCustomTabs(context)) {
                        String broadcastReceiverId = "home_open_site_custom_tabs_broadcast";
                        // The URL travels as the url extra on a broadcast with this action string;
                        // whatever receiver is registered for that action does the opening.
                        final Intent i = new Intent(broadcastReceiverId);
                        i.putExtra("url", expandedUrl);
                        context.sendBroadcast(i);
                        return;
                    }

                    SimpleWebViewActivity.start(context, expandedUrl);
                }
            };

            spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        List<String> hashTags = extractor.extractHashtags(text);
        for(int i = 0; i < hashTags.size(); i++) {
            String hashTag = hashTags.get(i);

            // Finds the first occurrence of the tag after either an ASCII or a full-width hash
            // sign. The matched text, with the full-width sign turned into #, becomes the search
            // query.
            String rawTag = "((#|＃)" + hashTag + ")";
            Pattern urlPattern = Pattern.compile(rawTag);
            Matcher matcher = urlPattern.matcher(text);
            String tag = "";
            if(matcher.find()) {
                start = matcher.start();
                end = matcher.end();
                tag = matcher.group();
            }
            tag = tag.replace("＃", "#");

            final String finalTag = tag;
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    SearchActivity.start(context, finalTag);
                }
            };

            spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        List<String> mentionedScreenNames = extractor.extractMentionedScreennames(text);
        for(int i = 0; i < mentionedScreenNames.size(); i++) {
            final String screenName = mentionedScreenNames.get(i);

            // Only the first occurrence of each @name gets a span.
            String rawScreenName = "@" + screenName;
            Pattern urlPattern = Pattern.compile(rawScreenName);
            Matcher matcher = urlPattern.matcher(text);
            if(matcher.find()) {
                start = matcher.start();
                end = matcher.end();
            }

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    UserProfileActivity.startWithScreenName(context, screenName);
                }
            };

            spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    /**
     * The bio version starts from getPlainDescription and does not replace any URLs, so each
     * display URL must already appear in that text to be matched. Every URL click goes straight to
     * the external browser, and spans use INCLUSIVE_INCLUSIVE flags rather than the exclusive ones
     * used for statuses.
     */
    public static SpannableString linkifyUserBio(final Context context, final BTTwitterUser user) {
        String text = user.getPlainDescription();

        com.twitter.Extractor extractor = new com.twitter.Extractor();

        net.vvakame.util.jsonpullparser.util.JsonArray urls = user.getDescriptionUrlEntities();

        SpannableString spannableString = new SpannableString(text);

        int start = 0;
        int end = 0;
        for(int i = 0; i < urls.size(); i++) {
            net.vvakame.util.jsonpullparser.util.JsonHash urlEntity = urls.getJsonHashOrNull(i);
            String displayUrl = urlEntity.getStringOrNull("displayUrl");
            final String expandedUrl = urlEntity.getStringOrNull("expandedUrl");
            Pattern urlPattern = Pattern.compile(Pattern.quote(displayUrl));
            Matcher matcher = urlPattern.matcher(text);
            if(matcher.find()) {
                start = matcher.start();
                end = matcher.end();
            }

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Utils.gotoWeb(context, expandedUrl);
                }
            };

            spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        List<String> hashTags = extractor.extractHashtags(text);
        for(int i = 0; i < hashTags.size(); i++) {
            String hashTag = hashTags.get(i);

            String rawTag = "((#|＃)" + hashTag + ")";
            Pattern urlPattern = Pattern.compile(rawTag);
            Matcher matcher = urlPattern.matcher(text);
            String tag = "";
            if(matcher.find()) {
                start = matcher.start();
                end = matcher.end();
                tag = matcher.group();
            }
            tag = tag.replace("＃", "#");

            final String finalTag = tag;
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    SearchActivity.start(context, finalTag);
                }
            };

            spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        List<String> mentionedScreenNames = extractor.extractMentionedScreennames(text);
        for(int i = 0; i < mentionedScreenNames.size(); i++) {
            final String screenName = mentionedScreenNames.get(i);

            String rawScreenName = "@" + screenName;
            Pattern urlPattern = Pattern.compile(rawScreenName);
            Matcher matcher = urlPattern.matcher(text);
            if(matcher.find()) {
                start = matcher.start();
                end = matcher.end();
            }

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    UserProfileActivity.startWithScreenName(context, screenName);
                }
            };

            spannableString.setSpan(clickableSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return spannableString;
    }

    public static int getRemainingCharacters(TwitterConfiguration apiConfig, String text, boolean isPremium) {
        int standardCharCount = isPremium ? 10000 : 140;

        com.twitter.Extractor extractor = new com.twitter.Extractor();
        List<String> urls = extractor.extractURLs(text);

        int shortUrlLen = apiConfig.shortUrlLength;
        int shortUrlLenHttps = apiConfig.shortUrlLengthHttps;

        int count = 0;

        for(String url : urls) {
            // Status links are neither given a fixed length nor removed, so their characters are
            // counted as plain text below.
            long statusId = parseStatusId(url);

            // status links are counted as plain text
            if(statusId > 0)
                continue;

            final String protocol = "https://";
            if(url.startsWith(protocol))
                count += shortUrlLenHttps;
            else
                count += shortUrlLen;

            // Removes the URL so its characters are not counted again. replace drops every copy on
            // the first pass, so a repeated URL adds only its fixed length on later passes.
            text = text.replace(url, "");
        }

        // Counting code points makes a character outside the Basic Multilingual Plane, stored as a
        // surrogate pair, count as 1 rather than 2.
        count += text.codePointCount(0, text.length());

        return standardCharCount - count;
    }

    /**
     * Returns the digits after a status path segment in a twitter.com link, or -1 when there is
     * none. Example: twitter.com/someone/status/123 gives 123. The segment may read status or
     * statuses.
     */
    public static long parseStatusId(final String url) {
        Pattern regexUrlPattern = Pattern.compile("twitter\\.com/.*/statuse?s?/([0-9]+)");
        Matcher matcher = regexUrlPattern.matcher(url);
        while(matcher.find()) {
            String strStatusId = matcher.group(1);
            // Returns on the first match. Long.valueOf throws NumberFormatException for a digit
            // run beyond the long range.
            return Long.valueOf(strStatusId);
        }

        return -1L;
    }

    /**
     * Maps an HTTP status code to a localized message. A null exception yields the generic message
     * plus the wait-and-retry text. A 429 also gets the wait text on a new line, and an unlisted
     * code gets only the something_wrong string.
     */
    public static String getErrorMessage(Context context, TwitterException e) {
        int statusCode = -1;
        String text = "";
        String errorDescription = context.getString(R.string.something_wrong) + context.getString(R.string.please_wait_and_try_again);

        if(e == null) {
            return errorDescription;
        }

        statusCode = e.getStatusCode();
        e.getErrorCode();

        switch(statusCode) {
            case 400:
                text = context.getString(R.string.res_status_400_text);
                break;
            case 401:
                text = context.getString(R.string.res_status_401_text);
                break;
            case 403:
                text = context.getString(R.string.res_status_403_text);
                break;
            case 404:
                text = context.getString(R.string.res_status_404_text);
                break;
            case 406:
                text = context.getString(R.string.res_status_406_text);
                break;
            case 422:
                text = context.getString(R.string.res_status_422_text);
                break;
            case 429:
                text = context.getString(R.string.res_status_429_text);
                break;
            case 500:
                text = context.getString(R.string.res_status_500_text);
                break;
            case 502:
                text = context.getString(R.string.res_status_502_text);
                break;
            case 503:
                text = context.getString(R.string.res_status_503_text);
                break;
            case 504:
                text = context.getString(R.string.res_status_504_text);
                break;
            default:
                text = context.getString(R.string.something_wrong);
                break;
        }

        // A status code of -1 from the exception leaves the generic message with the wait text in
        // place, even though the switch set text.
        if(statusCode != -1) {
            errorDescription = text;

            if(statusCode == 429)
                errorDescription += "\n" + context.getString(R.string.please_wait_and_try_again);
        }

        // Falls back to the generic message if the chosen string resource is empty.
        if(errorDescription == null || errorDescription.length() <= 0) {
            errorDescription = context.getString(R.string.something_wrong) + context.getString(R.string.please_wait_and_try_again);
        }

        return errorDescription;
    }
}
