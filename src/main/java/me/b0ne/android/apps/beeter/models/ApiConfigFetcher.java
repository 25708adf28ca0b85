/*
 * Fetches the service's API configuration once per subscription and emits it as a single
 * TwitterConfiguration, then completes. The photo size limit, short URL lengths, per-media
 * reserved characters and upload limit are copied field by field. The non-username path array is
 * copied entry by entry into a JsonArray. A TwitterException is logged and forwarded to onError,
 * so the subscriber gets either one value plus completion or one error.
 */
package me.b0ne.android.apps.beeter.models;

import android.util.Log;

import rx.Observable;
import rx.Subscriber;

import twitter4j.Twitter;
import twitter4j.TwitterAPIConfiguration;
import twitter4j.TwitterException;

final class ApiConfigFetcher implements Observable.OnSubscribe {
    @Override
    public void call(Object o) {
        Subscriber observer = (Subscriber) o;

        Twitter twitter = TwitterHelper.createTwitter();

        try {
            TwitterAPIConfiguration conf = twitter.getAPIConfiguration();
            TwitterConfiguration config = new TwitterConfiguration();
            config.photoSizeLimit = conf.getPhotoSizeLimit();
            config.shortUrlLength = conf.getShortURLLength();
            config.shortUrlLengthHttps = conf.getShortURLLengthHttps();
            config.charactersReservedPerMedia = conf.getCharactersReservedPerMedia();
            config.maxMediaPerUpload = conf.getMaxMediaPerUpload();
            net.vvakame.util.jsonpullparser.util.JsonArray nonUsernamePaths = new net.vvakame.util.jsonpullparser.util.JsonArray();
            String[] paths = conf.getNonUsernamePaths();
            for (int i = 0; i < paths.length; i++) {
                nonUsernamePaths.add(paths[i]);
            }
            config.nonUsernamePaths = nonUsernamePaths;
            observer.onNext(config);
            observer.onCompleted();
        } catch (TwitterException e) {
            Log.e("beeter", "BTTwApi:getApiConf:" + e.getMessage());
            observer.onError(e);
        }
    }
}
