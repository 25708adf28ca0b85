package me.b0ne.android.apps.beeter.models;

import android.util.Log;

import rx.d_2;
import rx.j;

import twitter4j.Twitter;
import twitter4j.TwitterAPIConfiguration;
import twitter4j.TwitterException;

/**
 * Copies the server API configuration into a TwitterConfiguration, including every non-username
 * path. On a TwitterException, the exception is logged and passed to the observer instead.
 */
final class ApiConfigFetcher implements d_2.a_2 {
    @Override
    public void a(Object o) {
        j observer = (j) o;

        Twitter twitter = TwitterAccounts.createTwitter();

        try {
            TwitterAPIConfiguration conf = twitter.getAPIConfiguration();
            TwitterConfiguration config = new TwitterConfiguration();
            config.photoSizeLimit = conf.getPhotoSizeLimit();
            config.shortUrlLength = conf.getShortURLLength();
            config.shortUrlLengthHttps = conf.getShortURLLengthHttps();
            config.charactersReservedPerMedia = conf.getCharactersReservedPerMedia();
            config.maxMediaPerUpload = conf.getMaxMediaPerUpload();
            net.a.a.a.a.a_2 nonUsernamePaths = new net.a.a.a.a.a_2();
            String[] paths = conf.getNonUsernamePaths();
            for (int i = 0; i < paths.length; i++) {
                nonUsernamePaths.b(paths[i]);
            }
            config.nonUsernamePaths = nonUsernamePaths;
            observer.a(config);
            observer.h_();
        } catch (TwitterException e) {
            Log.e("beeter", "BTTwApi:getApiConf:" + e.getMessage());
            observer.a(e);
        }
    }
}
