/*
 * Builds the Authorization header value for fetching one direct message media URL with the active
 * account's Twitter credentials.
 */
package me.b0ne.android.apps.beeter.models.auth;

import me.b0ne.android.apps.beeter.models.TwitterHelper;

import twitter4j.HttpRequest;
import twitter4j.RequestMethod;
import twitter4j.auth.OAuthAuthorization;

/**
 * Twitter serves direct message media only to the accounts of the conversation, so such a URL is
 * fetched with an OAuth 1.0a Authorization header signed with the active session's token.
 */
public final class DmMediaAuthorization {

    public static String getAuthorization(String url) {
        OAuthAuthorization oauth = new OAuthAuthorization(TwitterHelper.getActiveConfiguration());
        // The request is a GET with no parameters, so the header is signed for a plain GET of
        // exactly this URL.
        return oauth.getAuthorizationHeader(new HttpRequest(RequestMethod.GET, url, null, oauth, null));
    }
}
